// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.utils;

/**
 * Maps data values to view pixels: the visible x range spans the content rectangle from left to
 * right, and the y range from bottom to top. The chart sets the ranges before every draw.
 * Arithmetic is done in double, because x values here are epoch seconds near 1.5e9, where float
 * steps are 128 apart.
 */
public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private double mXMin   = 0;
    private double mXRange = 1;
    private double mYMin   = 0;
    private double mYRange = 1;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * An empty range is widened to 1 so the mapping never divides by zero.
     */
    public void setValueRange(double xMin, double xMax, double yMin, double yMax) {
        mXMin = xMin;
        mXRange = xMax > xMin ? xMax - xMin : 1;
        mYMin = yMin;
        mYRange = yMax > yMin ? yMax - yMin : 1;
    }

    /**
     * Converts in place an array of x,y pairs: even indexes are x values, odd indexes y values.
     */
    public void pointValuesToPixel(float[] pts) {
        float left = mViewPortHandler.contentLeft();
        float bottom = mViewPortHandler.contentBottom();
        float width = mViewPortHandler.contentWidth();
        float height = mViewPortHandler.contentHeight();
        // No zoom or pan applies here; MPAndroidChart also runs the points through the viewport's
        // touch matrix.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = (float) (left + (pts[i] - mXMin) / mXRange * width);
            pts[i + 1] = (float) (bottom - (pts[i + 1] - mYMin) / mYRange * height);
        }
    }

    /**
     * The x value drawn at a pixel column.
     */
    public double pixelToXValue(float px) {
        float width = mViewPortHandler.contentWidth();
        if (width <= 0)
            return mXMin;
        return mXMin + (px - mViewPortHandler.contentLeft()) / width * mXRange;
    }
}
