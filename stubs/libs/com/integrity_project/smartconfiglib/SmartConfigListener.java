// Small stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), written for
// this app, because the library is not served by any package registry.
package com.integrity_project.smartconfiglib;

/**
 * Told by SmartConfig when transmitting fails. Events come from the
 * transmitting thread, not the UI thread, and always carry a non-null exception.
 */
public interface SmartConfigListener {

    /**
     * The app finds out a device got the settings by discovering it on the network.
     */
    enum SmtCfgEvent {
        FTC_ERROR
    }

    void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}
