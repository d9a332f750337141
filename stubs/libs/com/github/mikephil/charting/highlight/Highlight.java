// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.highlight;

/**
 * A selected point: its data values and the index of the data set it belongs to.
 */
public class Highlight {

    private final float mX;
    private final float mY;
    private final int   mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /**
     * True when both point at the same value of the same data set.
     */
    public boolean equalTo(Highlight h) {
        // Also compares y, which MPAndroidChart leaves out; it compares stack and data indexes
        // instead.
        return h != null && h.mDataSetIndex == mDataSetIndex && h.mX == mX && h.mY == mY;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex;
    }
}
