/*
 * LineChart from MPAndroidChart extended to paint coloured bands behind the chart between pairs of
 * X-axis limit lines. The bands are drawn before the chart's own drawing, so data and axes appear
 * on top.
 */
package com.selvitra.thermostat.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;

import java.util.List;

public class CustomLineChart extends LineChart {

    protected Paint              mXAxisSafeZonePaint;

    public CustomLineChart(Context context) {
        super(context);
    }

    public CustomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mXAxisSafeZonePaint = new Paint();
        mXAxisSafeZonePaint.setStyle(Paint.Style.FILL);
        // This sets the grid background colour in the chart's own paint, separate from the band
        // paint.
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 50));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        List<LimitLine> xAxisLimits = mXAxis.getLimitLines();
        if(xAxisLimits != null && xAxisLimits.size() >= 2){
            float[] safeZoneLimitPixelsLimit = new float[4];
            // Limit lines are taken in pairs (0,1), (2,3) and so on; the ++i together with the
            // loop's i++ advances by two, so an odd last line draws no band.
            for (int i=0; i <xAxisLimits.size()-1; i++){
                LimitLine safeZoneStart = xAxisLimits.get(i);
                LimitLine safeZoneEnd = xAxisLimits.get(++i);
                // Only the x slots 0 and 2 matter; slots 1 and 3 stay 0 and go unused after the
                // transform.
                safeZoneLimitPixelsLimit[0] = safeZoneStart.getLimit();
                safeZoneLimitPixelsLimit[2] = safeZoneEnd.getLimit();

                mLeftAxisTransformer.pointValuesToPixel(safeZoneLimitPixelsLimit); //normally Y-values, we can use X values to convert
                // Each band takes the colour of its closing limit line, which replaces any colour
                // given through setSafeZoneColor before the band is drawn.
                mXAxisSafeZonePaint.setColor(safeZoneEnd.getLineColor());
                canvas.drawRect(safeZoneLimitPixelsLimit[0], mViewPortHandler.contentTop(), safeZoneLimitPixelsLimit[2], mViewPortHandler.contentBottom(), mXAxisSafeZonePaint);
            }
            // The chart is drawn after the bands so it covers them.
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }


    }

    /**
     * This colour only lasts until bands are drawn, because each band sets the paint's colour
     * again.
     */
    public void setSafeZoneColor(int color){
        mXAxisSafeZonePaint.setColor(color);
    }
}
