// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.data;

import android.util.Log;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * One line of a LineChart. It keeps a reference to the list it was given, so the app may refill
 * that list in place and then call notifyDataSetChanged.
 */
public class LineDataSet {

    private static final String TAG = "LineDataSet";

    /**
     * How consecutive points are joined: straight segments, steps that hold each value until the
     * next point, or smooth curves.
     */
    public enum Mode {
        LINEAR,
        STEPPED,
        HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String      mLabel;
    private int     mColor          = 0xFF8CEAFF;
    private int     mHighLightColor = 0xFFFFBB73;
    /** In dp. */
    private float   mLineWidth      = 1f;
    private Mode    mMode           = Mode.LINEAR;

    private float mXMin, mXMax, mYMin, mYMax;

    public LineDataSet(List<Entry> entries, String label) {
        // A null list stays null here and reads as empty; MPAndroidChart replaces it with a new
        // list.
        mEntries = entries;
        mLabel = label;
        calcMinMax();
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    /**
     * Returns null outside the list, so a caller racing a refill of the list gets no exception.
     */
    public Entry getEntryForIndex(int index) {
        // MPAndroidChart's version reads the list directly, so an index outside it throws there.
        if (mEntries == null || index < 0 || index >= mEntries.size())
            return null;
        return mEntries.get(index);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setLineWidth(float widthDp) {
        mLineWidth = widthDp;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * The app switches circles off; points are drawn as a plain line.
     */
    public void setDrawCircles(boolean enabled) {
    }

    /**
     * Ignored here; MPAndroidChart would draw a hole in each circle.
     */
    public void setDrawCircleHole(boolean enabled) {
    }

    /**
     * Only a cubic mode, which the app never chooses, would use it.
     */
    public void setCubicIntensity(float intensity) {
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Every set is plotted against the left axis.
     */
    public YAxis.AxisDependency getAxisDependency() {
        // Fixed here; MPAndroidChart returns the dependency set on the data set, LEFT by default.
        return YAxis.AxisDependency.LEFT;
    }

    public void notifyDataSetChanged() {
        calcMinMax();
        Log.d(TAG, "notifyDataSetChanged() - " + mLabel + ": " + getEntryCount() + " entries");
    }

    /**
     * Recomputes the value ranges. With no entries the ranges are left as +/-MAX_VALUE.
     */
    public void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (int i = 0; i < getEntryCount(); i++) {
            Entry e = getEntryForIndex(i);
            if (e == null)
                break;
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
