// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

/**
 * The chart's legend, which the app switches off: the chart draws none.
 */
public class Legend extends ComponentBase {
}
