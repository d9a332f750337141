// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line chart view. Each data set is drawn as a plain line in its colour, scaled into the content
 * rectangle from the data's range (or the left axis' fixed range), with grid lines, the left and
 * x axis labels and limit lines. A tap near a point selects it and tells the
 * OnChartValueSelectedListener. When zoomed in, a horizontal drag pans; a pinch zooms the x axis.
 *
 * Every data set is plotted against the left axis. What the app switches off (the right axis, the
 * legend, circles, drawn values, borders, the description, double-tap zoom, drag highlight) is not
 * drawn or done, whatever its setter is given. Subclasses may draw in onDraw before calling super.onDraw: the
 * content rectangle (mViewPortHandler) and the value-to-pixel mapping (mLeftAxisTransformer) are
 * brought up to date in draw(), before onDraw runs.
 */
public class LineChart extends View {

    private static final String TAG = "LineChart";

    /** Largest x zoom factor. */
    private static final float MAX_SCALE_X = 100f;
    /** How far from a point, in dp, a tap still selects it. */
    private static final float MAX_HIGHLIGHT_DISTANCE_DP = 40f;

    protected Paint           mGridBackgroundPaint;
    protected XAxis           mXAxis;
    protected YAxis           mAxisLeft;
    protected YAxis           mAxisRight;
    protected Legend          mLegend;
    protected ViewPortHandler mViewPortHandler;
    protected Transformer     mLeftAxisTransformer;
    protected LineData        mData;

    private Paint mLinePaint;
    private Paint mGridPaint;
    private Paint mAxisLinePaint;
    private Paint mLimitLinePaint;
    private Paint mHighlightPaint;
    private Paint mTextPaint;
    private Paint mNoDataPaint;
    private Path  mPath;

    private float   mDensity;
    private String  mNoDataText              = "No chart data available.";
    private boolean mHighlightPerTapEnabled  = true;
    private boolean mAutoScaleMinMaxEnabled  = false;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight mHighlight;

    /** Share of each data set drawn, from 0 to 1, moved by animateX. */
    private float         mPhaseX = 1f;
    private ValueAnimator mAnimator;

    /** x zoom factor, 1 when the whole x range is visible, and the x value at the centre. */
    private float  mScaleX  = 1f;
    private double mCenterX = Double.NaN;

    // ranges worked out on each draw: all data along x, the visible x window, and the y axis
    private double mXMin, mXMax, mVisXMin, mVisXMax, mYMin, mYMax;
    private double[] mXTicks = new double[0];
    private double[] mYTicks = new double[0];

    private GestureDetector      mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates the components and paints. It runs from the constructors, so subclasses that
     * override it must call super.init() first and must not rely on their own field initializers.
     */
    protected void init() {
        mDensity = getResources().getDisplayMetrics().density;

        mViewPortHandler = new ViewPortHandler();
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLegend = new Legend();

        // Kept for subclasses that colour it; this chart draws no grid background.
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(0xFFF0F0F0);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(dp(1f));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNoDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNoDataPaint.setColor(0xFFF7BD33);
        mNoDataPaint.setTextAlign(Paint.Align.CENTER);
        mNoDataPaint.setTextSize(dp(12f));
        mPath = new Path();

        mGestureDetector = new GestureDetector(getContext(), new ChartGestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ChartScaleListener());

        Log.d(TAG, "init()");
    }

    // ------------------------------------------------------------------ public API

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Attaches the data, or null to show the no-data text. Any selection is cleared.
     */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        Log.d(TAG, "setData() - " + (data == null ? "null" : data.getDataSetCount() + " sets, " + data.getEntryCount() + " entries"));
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Call after changing the entries of the attached data.
     */
    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
        calcRanges();
        Log.d(TAG, "notifyDataSetChanged() - x " + mXMin + ".." + mXMax + ", y " + mYMin + ".." + mYMax);
    }

    /**
     * Draws the lines progressively from left to right over the given time.
     */
    public void animateX(int durationMillis) {
        Log.d(TAG, "animateX() - " + durationMillis + " ms");
        if (mAnimator != null)
            mAnimator.cancel();
        // No interpolator is set, so ValueAnimator's accelerate-decelerate default paces the
        // phase, where the library's animateX without an easing moves linearly.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(Math.max(0, durationMillis));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseX = 0f;
        mAnimator.start();
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        Log.d(TAG, "setHardwareAccelerationEnabled() - " + enabled);
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The app sets none; no description is drawn.
     */
    public void setDescription(String description) {
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataPaint.setColor(color);
        invalidate();
    }

    /**
     * The app switches borders off; none are drawn.
     */
    public void setDrawBorders(boolean enabled) {
    }

    /**
     * Pinching always zooms the x axis only.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * The app switches double-tap zoom off; a tap selects at once.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * The app switches drag highlight off; a drag only pans.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /**
     * When false, taps select nothing.
     */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /**
     * When true, an unfixed y range follows the entries visible in the x window, not all of them.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Multiplies the x zoom by scaleX and centres the view on x. The y zoom is not supported, so
     * scaleY and y are ignored, and so is axis since every set uses the left axis.
     */
    public void zoom(float scaleX, float scaleY, float x, float y, YAxis.AxisDependency axis) {
        Log.d(TAG, "zoom() - scaleX: " + scaleX + ", x: " + x);
        // Only the x scale changes and the centre is set from x alone, unlike the library, which
        // also scales the y axis by scaleY and centres on the given x and y values of the chosen
        // axis.
        mScaleX = Math.max(1f, Math.min(MAX_SCALE_X, mScaleX * scaleX));
        mCenterX = x;
        calcRanges();
        invalidate();
    }

    /**
     * Resets the zoom so that the whole x range is visible.
     */
    public void fitScreen() {
        Log.d(TAG, "fitScreen()");
        mScaleX = 1f;
        mCenterX = Double.NaN;
        calcRanges();
        invalidate();
    }

    // ------------------------------------------------------------------ layout of values

    private float dp(float value) {
        return value * mDensity;
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    /**
     * Works out the x range of the data, the visible window, and the y range.
     */
    private void calcRanges() {
        mXMin = Double.MAX_VALUE;
        mXMax = -Double.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                // The app may refill a set's list in place, so its ranges are refreshed each time.
                set.calcMinMax();
                if (set.getEntryCount() == 0)
                    continue;
                mXMin = Math.min(mXMin, set.getXMin());
                mXMax = Math.max(mXMax, set.getXMax());
            }
        }
        if (mXMin > mXMax) {
            mXMin = 0;
            mXMax = 1;
        } else if (mXMin == mXMax) {
            mXMin -= 1;
            mXMax += 1;
        }
        updateVisibleWindow();

        double dataYMin = Double.MAX_VALUE;
        double dataYMax = -Double.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                if (!mAutoScaleMinMaxEnabled) {
                    if (set.getEntryCount() == 0)
                        continue;
                    dataYMin = Math.min(dataYMin, set.getYMin());
                    dataYMax = Math.max(dataYMax, set.getYMax());
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (e == null)
                        break;
                    if (e.getX() < mVisXMin || e.getX() > mVisXMax)
                        continue;
                    dataYMin = Math.min(dataYMin, e.getY());
                    dataYMax = Math.max(dataYMax, e.getY());
                }
            }
        }
        if (dataYMin > dataYMax) {
            dataYMin = 0;
            dataYMax = 1;
        }
        double range = dataYMax - dataYMin;
        if (range == 0)
            range = 1;
        YAxis axis = mAxisLeft;
        mYMin = axis.isAxisMinimumCustom() ? axis.getAxisMinimum() : dataYMin - range * axis.getSpaceBottom() / 100.0;
        mYMax = axis.isAxisMaximumCustom() ? axis.getAxisMaximum() : dataYMax + range * axis.getSpaceTop() / 100.0;
        if (mYMax <= mYMin)
            mYMax = mYMin + 1;
    }

    /**
     * Keeps the visible window inside the data range and writes the clamped centre back.
     */
    private void updateVisibleWindow() {
        double width = (mXMax - mXMin) / mScaleX;
        double center = Double.isNaN(mCenterX) ? (mXMin + mXMax) / 2 : mCenterX;
        center = Math.max(mXMin + width / 2, Math.min(mXMax - width / 2, center));
        if (!Double.isNaN(mCenterX))
            mCenterX = center;
        mVisXMin = center - width / 2;
        mVisXMax = center + width / 2;
    }

    /**
     * Label values for an axis between min and max: about the label count of them on round
     * steps, no finer than the granularity, or exactly the label count when forced.
     */
    private static double[] computeTicks(double min, double max, AxisBase axis) {
        int count = axis.getLabelCount();
        double range = max - min;
        if (range <= 0 || count < 2)
            return new double[0];
        if (axis.isForceLabelsEnabled()) {
            double[] ticks = new double[count];
            for (int i = 0; i < count; i++)
                ticks[i] = min + range * i / (count - 1);
            return ticks;
        }
        double interval = niceNumber(range / (count - 1));
        if (axis.isGranularityEnabled() && axis.getGranularity() > 0) {
            double g = axis.getGranularity();
            interval = Math.max(g, Math.ceil(interval / g - 1e-6) * g);
        }
        double first = Math.ceil(min / interval - 1e-9) * interval;
        int n = (int) Math.floor((max - first) / interval + 1e-9) + 1;
        n = Math.max(0, Math.min(50, n));
        double[] ticks = new double[n];
        for (int i = 0; i < n; i++) {
            ticks[i] = first + i * interval;
            if (Math.abs(ticks[i]) < interval * 1e-9)
                ticks[i] = 0;
        }
        return ticks;
    }

    /**
     * Rounds up to 1, 2 or 5 times a power of ten.
     */
    private static double niceNumber(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        if (residual > 5)
            return 10 * magnitude;
        if (residual > 2)
            return 5 * magnitude;
        if (residual > 1)
            return 2 * magnitude;
        return magnitude;
    }

    private void applyTextStyle(ComponentBase component) {
        mTextPaint.setTextSize(dp(component.getTextSize()));
        mTextPaint.setTypeface(component.getTypeface());
        mTextPaint.setColor(component.getTextColor());
    }

    private float maxLabelWidth(YAxis axis) {
        applyTextStyle(axis);
        ValueFormatter formatter = axis.getValueFormatter();
        float max = 0;
        for (double tick : mYTicks)
            max = Math.max(max, mTextPaint.measureText(formatter.getFormattedValue((float) tick)));
        return max;
    }

    private float textHeight(ComponentBase component) {
        applyTextStyle(component);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Sets the content rectangle from the room the labels and the legend need, and the mapping.
     */
    private void prepareContentAndTransform() {
        calcRanges();
        mYTicks = computeTicks(mYMin, mYMax, mAxisLeft);
        mXTicks = computeTicks(mVisXMin, mVisXMax, mXAxis);

        float pad = dp(4f);
        float left = pad;
        float right = pad;
        float top = pad;
        float bottom = pad;
        if (mAxisLeft.isEnabled())
            left += maxLabelWidth(mAxisLeft) + pad;
        if (mXAxis.isEnabled()) {
            float labelRoom = textHeight(mXAxis) + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
                bottom += labelRoom;
            else
                top += labelRoom;
        }

        mViewPortHandler.setContentRect(left, top, getWidth() - right, getHeight() - bottom);
        mLeftAxisTransformer.setValueRange(mVisXMin, mVisXMax, mYMin, mYMax);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    public void draw(Canvas canvas) {
        // Done here rather than in onDraw, so that a subclass drawing before super.onDraw already
        // sees the current content rectangle and transformer.
        prepareContentAndTransform();
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasEntries()) {
            if (mNoDataText != null && mNoDataText.length() > 0)
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mNoDataPaint);
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0)
            return;

        drawGrid(canvas, content);
        drawLimitLines(canvas, content);

        int save = canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < mData.getDataSetCount(); i++)
            drawDataSet(canvas, mData.getDataSetByIndex(i));
        drawHighlight(canvas, content);
        canvas.restoreToCount(save);

        drawAxisLines(canvas, content);
        drawLabels(canvas, content);
    }

    private void setupGridPaint(AxisBase axis) {
        mGridPaint.setColor(axis.getGridColor());
        mGridPaint.setStrokeWidth(dp(axis.getGridLineWidth()));
        float[] dash = axis.getGridDash();
        mGridPaint.setPathEffect(dash == null ? null
                : new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(axis.getGridDashPhase())));
    }

    private void drawGrid(Canvas canvas, RectF content) {
        float[] pt = new float[2];
        if (mXAxis.isEnabled()) {
            setupGridPaint(mXAxis);
            for (double tick : mXTicks) {
                pt[0] = (float) tick;
                mLeftAxisTransformer.pointValuesToPixel(pt);
                // a Path, because hardware-accelerated drawLine ignores dash effects on old APIs
                mPath.reset();
                mPath.moveTo(pt[0], content.top);
                mPath.lineTo(pt[0], content.bottom);
                canvas.drawPath(mPath, mGridPaint);
            }
        }
        if (mAxisLeft.isEnabled()) {
            setupGridPaint(mAxisLeft);
            for (double tick : mYTicks) {
                pt[1] = (float) tick;
                mLeftAxisTransformer.pointValuesToPixel(pt);
                mPath.reset();
                mPath.moveTo(content.left, pt[1]);
                mPath.lineTo(content.right, pt[1]);
                canvas.drawPath(mPath, mGridPaint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, RectF content) {
        float[] pt = new float[2];
        // Only a solid line is drawn, before the data and so beneath it: a limit line's label and
        // dash are not shown, unlike the library, which draws both and by default puts limit lines
        // over the data.
        for (LimitLine line : mXAxis.getLimitLines()) {
            pt[0] = line.getLimit();
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (pt[0] < content.left || pt[0] > content.right)
                continue;
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(dp(line.getLineWidth()));
            canvas.drawLine(pt[0], content.top, pt[0], content.bottom, mLimitLinePaint);
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            pt[1] = line.getLimit();
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (pt[1] < content.top || pt[1] > content.bottom)
                continue;
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(dp(line.getLineWidth()));
            canvas.drawLine(content.left, pt[1], content.right, pt[1], mLimitLinePaint);
        }
    }

    /**
     * Pixel positions of the first mPhaseX share of the set's entries, as x,y pairs.
     */
    private float[] visiblePixels(LineDataSet set) {
        int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
        float[] pts = new float[count * 2];
        int n = 0;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (e == null)
                break;
            pts[n++] = e.getX();
            pts[n++] = e.getY();
        }
        mLeftAxisTransformer.pointValuesToPixel(pts);
        if (n < pts.length) {
            float[] shorter = new float[n];
            System.arraycopy(pts, 0, shorter, 0, n);
            return shorter;
        }
        return pts;
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        if (set == null || set.getEntryCount() == 0)
            return;
        float[] pts = visiblePixels(set);
        if (pts.length < 2)
            return;

        LineDataSet.Mode mode = set.getMode();
        mPath.reset();
        mPath.moveTo(pts[0], pts[1]);
        for (int i = 2; i + 1 < pts.length; i += 2) {
            float prevX = pts[i - 2];
            float prevY = pts[i - 1];
            float x = pts[i];
            float y = pts[i + 1];
            if (mode == LineDataSet.Mode.STEPPED) {
                mPath.lineTo(x, prevY);
                mPath.lineTo(x, y);
            } else if (mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float reach = (x - prevX) * 0.5f;
                mPath.cubicTo(prevX + reach, prevY, x - reach, y, x, y);
            } else {
                // CUBIC_BEZIER also falls through to here and is drawn as straight segments,
                // unlike the library, which draws that mode as a smooth cubic curve.
                mPath.lineTo(x, y);
            }
        }
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(mPath, mLinePaint);
    }

    private void drawHighlight(Canvas canvas, RectF content) {
        if (mHighlight == null || !mData.isHighlightEnabled())
            return;
        LineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (set == null)
            return;
        float[] pt = new float[]{mHighlight.getX(), mHighlight.getY()};
        mLeftAxisTransformer.pointValuesToPixel(pt);
        mHighlightPaint.setColor(set.getHighLightColor());
        canvas.drawLine(pt[0], content.top, pt[0], content.bottom, mHighlightPaint);
        canvas.drawLine(content.left, pt[1], content.right, pt[1], mHighlightPaint);
    }

    private void drawAxisLines(Canvas canvas, RectF content) {
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
            mAxisLinePaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            canvas.drawLine(content.left, y, content.right, y, mAxisLinePaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mAxisLinePaint.setColor(mAxisLeft.getAxisLineColor());
            mAxisLinePaint.setStrokeWidth(dp(mAxisLeft.getAxisLineWidth()));
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mAxisLinePaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        applyTextStyle(axis);
        mTextPaint.setTextAlign(align);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float centerOffset = -(fm.ascent + fm.descent) / 2f;
        ValueFormatter formatter = axis.getValueFormatter();
        float[] pt = new float[2];
        for (double tick : mYTicks) {
            pt[1] = (float) tick;
            mLeftAxisTransformer.pointValuesToPixel(pt);
            canvas.drawText(formatter.getFormattedValue((float) tick), x, pt[1] + centerOffset, mTextPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLabels(Canvas canvas, RectF content) {
        float pad = dp(4f);
        if (mAxisLeft.isEnabled())
            drawYLabels(canvas, mAxisLeft, content.left - pad, Paint.Align.RIGHT);

        if (!mXAxis.isEnabled())
            return;
        applyTextStyle(mXAxis);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + pad - fm.ascent
                : content.top - pad - fm.descent;
        ValueFormatter formatter = mXAxis.getValueFormatter();
        float[] pt = new float[2];
        for (double tick : mXTicks) {
            pt[0] = (float) tick;
            mLeftAxisTransformer.pointValuesToPixel(pt);
            String label = formatter.getFormattedValue((float) tick);
            float half = mTextPaint.measureText(label) / 2f;
            // keep the label inside the view
            float x = Math.max(half, Math.min(getWidth() - half, pt[0]));
            canvas.drawText(label, x - half, baseline, mTextPaint);
        }
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mData == null)
            return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            disallowParentIntercept(false);
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }

    private void handleTap(MotionEvent e) {
        performClick();
        if (!mHighlightPerTapEnabled)
            return;
        highlightAt(e.getX(), e.getY());
    }

    /**
     * Selects the entry nearest to the pixel, if one is near enough, and tells the listener.
     * Touching the entry already selected clears the selection.
     */
    private void highlightAt(float px, float py) {
        if (mData == null || !mData.isHighlightEnabled())
            return;
        RectF content = mViewPortHandler.getContentRect();
        // The reach is fixed at 40dp here and is measured as a straight distance, unlike the
        // library, where setMaxHighlightDistance sets it and the default is 500dp.
        float maxDistance = dp(MAX_HIGHLIGHT_DISTANCE_DP);
        float bestDistance = Float.MAX_VALUE;
        Entry bestEntry = null;
        int bestSet = -1;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            LineDataSet set = mData.getDataSetByIndex(s);
            float[] pts = visiblePixels(set);
            for (int i = 0; i + 1 < pts.length; i += 2) {
                if (pts[i] < content.left || pts[i] > content.right)
                    continue;
                float distance = (float) Math.hypot(pts[i] - px, pts[i + 1] - py);
                if (distance < bestDistance) {
                    Entry e = set.getEntryForIndex(i / 2);
                    if (e == null)
                        break;
                    bestDistance = distance;
                    bestEntry = e;
                    bestSet = s;
                }
            }
        }

        if (bestEntry == null || bestDistance > maxDistance) {
            Log.d(TAG, "highlightAt() - nothing near " + px + "," + py);
            selectNothing();
            return;
        }
        Highlight h = new Highlight(bestEntry.getX(), bestEntry.getY(), bestSet);
        if (h.equalTo(mHighlight)) {
            selectNothing();
            return;
        }
        mHighlight = h;
        invalidate();
        Log.d(TAG, "highlightAt() - " + h);
        if (mSelectionListener != null)
            mSelectionListener.onValueSelected(bestEntry, h);
    }

    private void selectNothing() {
        mHighlight = null;
        invalidate();
        if (mSelectionListener != null)
            mSelectionListener.onNothingSelected();
    }

    /**
     * Multiplies the x zoom, keeping the value under the pixel column px where it is.
     */
    private void zoomAtPixel(float factor, float px) {
        double value = mLeftAxisTransformer.pixelToXValue(px);
        float newScale = Math.max(1f, Math.min(MAX_SCALE_X, mScaleX * factor));
        if (newScale == mScaleX)
            return;
        float width = mViewPortHandler.contentWidth();
        double share = width > 0 ? (px - mViewPortHandler.contentLeft()) / width : 0.5;
        double newRange = (mXMax - mXMin) / newScale;
        mScaleX = newScale;
        mCenterX = value - share * newRange + newRange / 2;
        updateVisibleWindow();
        invalidate();
    }

    private void panBy(float distancePx) {
        float width = mViewPortHandler.contentWidth();
        if (width <= 0)
            return;
        if (Double.isNaN(mCenterX))
            mCenterX = (mVisXMin + mVisXMax) / 2;
        mCenterX += distancePx / width * (mVisXMax - mVisXMin);
        updateVisibleWindow();
        invalidate();
    }

    private class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Runs on every tap, including both taps of a double tap, because double-tap zoom, which
         * the library does by default, is not done here.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handleTap(e);
            return true;
        }

        /**
         * A fling stops the pan where the finger lifts, unlike the library, which by default keeps
         * the chart gliding and slowing down after release.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScaleDetector.isInProgress())
                return false;
            if (mScaleX > 1f) {
                disallowParentIntercept(true);
                panBy(distanceX);
            }
            return true;
        }
    }

    private class ChartScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            disallowParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only the x scale follows the pinch, unlike the library, which also zooms the y axis:
            // on both axes together when pinch zoom is on, or by the pinch's direction when it is
            // off.
            zoomAtPixel(detector.getScaleFactor(), detector.getFocusX());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG, "onScaleEnd() - scaleX: " + mScaleX);
        }
    }
}
