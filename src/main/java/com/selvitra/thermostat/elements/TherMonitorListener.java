/*
 * Callbacks for temperature taps and for mode, eco and scheduler changes.
 */
package com.selvitra.thermostat.elements;

public interface TherMonitorListener
{
    void onTempTapped();
    void onModeChanged(int mode);
    void onEcoChanged(int eco);
    void onSchedulerChanged(int scheduler);
}
