// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

import android.util.Log;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the X and Y axes: label formatting and spacing, grid and axis line, limit
 * lines and an optional fixed range. Widths and dash lengths are in dp.
 */
public abstract class AxisBase extends ComponentBase {

    private static final String TAG = "AxisBase";

    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    protected ValueFormatter  mValueFormatter;
    protected float           mGranularity        = 1f;
    protected boolean         mGranularityEnabled = false;
    protected int             mLabelCount         = 6;
    protected boolean         mForceLabels        = false;
    protected int             mGridColor          = 0xFFA0A0A0;
    protected float           mGridLineWidth      = 1f;
    protected float[]         mGridDash           = null;
    protected float           mGridDashPhase      = 0f;
    protected boolean         mDrawAxisLine       = true;
    protected int             mAxisLineColor      = 0xFFA0A0A0;
    protected float           mAxisLineWidth      = 1f;
    protected boolean         mCustomMinimum      = false;
    protected boolean         mCustomMaximum      = false;
    protected float           mAxisMinimum        = 0f;
    protected float           mAxisMaximum        = 0f;
    protected final List<LimitLine> mLimitLines   = new ArrayList<>();

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Never null: without a formatter of its own the axis uses a plain one.
     */
    public ValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_FORMATTER;
    }

    /**
     * The smallest step between two labels. Setting it also turns the granularity on.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    /**
     * About count labels, on round values. With force, exactly count labels spread evenly from
     * the lowest to the highest value shown.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public boolean isForceLabelsEnabled() {
        return mForceLabels;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridLineWidth(float widthDp) {
        // Kept in dp here; MPAndroidChart converts the width to pixels when it is set.
        mGridLineWidth = widthDp;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDash = new float[]{lineLength, spaceLength};
        mGridDashPhase = phase;
    }

    /**
     * Dash and gap lengths in dp, or null for solid grid lines.
     */
    public float[] getGridDash() {
        return mGridDash;
    }

    public float getGridDashPhase() {
        return mGridDashPhase;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /**
     * Nothing in this stub sets this color, so it keeps its default, unlike MPAndroidChart, which
     * has setAxisLineColor.
     */
    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineWidth(float widthDp) {
        mAxisLineWidth = widthDp;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    /**
     * Fixes the bottom of the axis; without it the bottom follows the data.
     */
    public void setAxisMinimum(float min) {
        mCustomMinimum = true;
        mAxisMinimum = min;
    }

    /**
     * Fixes the top of the axis; without it the top follows the data.
     */
    public void setAxisMaximum(float max) {
        mCustomMaximum = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinimumCustom() {
        return mCustomMinimum;
    }

    public boolean isAxisMaximumCustom() {
        return mCustomMaximum;
    }

    /**
     * Returns 0 until setAxisMinimum is called, whereas MPAndroidChart's getter gives the minimum
     * computed from the data.
     */
    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    /**
     * Likewise 0 until fixed, not the computed top that MPAndroidChart returns.
     */
    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void addLimitLine(LimitLine limitLine) {
        // A null line is ignored here; MPAndroidChart adds whatever it is given and logs a warning
        // past six lines.
        if (limitLine == null)
            return;
        mLimitLines.add(limitLine);
        Log.d(TAG, "addLimitLine() - at " + limitLine.getLimit() + ", lines: " + mLimitLines.size());
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
        Log.d(TAG, "removeAllLimitLines()");
    }

    /**
     * The live list, in the order the lines were added.
     */
    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
