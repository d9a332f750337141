// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Told by the chart when a tap (or a drag, if enabled) selects a point, or selects nothing.
 */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
