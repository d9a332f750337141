// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis. Its limit lines are drawn as vertical lines.
 */
public class XAxis extends AxisBase {

    /**
     * Where the labels go: above or below the plotting area.
     */
    public enum XAxisPosition {
        /**
         * Unlike MPAndroidChart, there are no BOTH_SIDED or inside positions here.
         */
        TOP,
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
