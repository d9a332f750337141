// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, on the left or the right of the chart. Its limit lines are drawn horizontally.
 */
public class YAxis extends AxisBase {

    /**
     * The side an axis sits on, and the axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency mAxisDependency;
    /** Percent of the data range added above the data when the top is not fixed. */
    private float mSpaceTop    = 10f;
    /** Percent of the data range added below the data when the bottom is not fixed. */
    private float mSpaceBottom = 10f;

    public YAxis(AxisDependency axisDependency) {
        mAxisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }

    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }

    public float getSpaceBottom() {
        return mSpaceBottom;
    }
}
