// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

/**
 * A line across the chart at one value of an axis: vertical on the X axis, horizontal on a Y axis.
 */
public class LimitLine {

    private final float mLimit;
    private int   mLineColor = 0xFFED5B5B;
    /** In dp. */
    private float mLineWidth = 1f;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineWidth(float widthDp) {
        // Stored as given; MPAndroidChart clamps it and converts it to pixels.
        mLineWidth = widthDp;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
