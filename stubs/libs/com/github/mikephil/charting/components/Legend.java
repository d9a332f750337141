// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

/**
 * The row under the chart that names each data set next to a square of its colour. Only whether
 * it is drawn and its text style can be set.
 */
public class Legend extends ComponentBase {

    public Legend() {
        mTextSize = 11f;
    }
}
