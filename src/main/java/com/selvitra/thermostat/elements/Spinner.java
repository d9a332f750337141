/*
 * Draws a loading indicator: a rotating sweep-gradient ring shaped as a rounded square, with a
 * centre label or percentage. On success it animates a checkmark; on error it shows a cross, a
 * message and cancel and retry labels. The ring is composed in an off-screen bitmap through the
 * temp canvas using Porter-Duff modes, then copied to the view in onDraw. onSizeChanged must run
 * first, since it builds the bitmap, gradients, paths and tap areas from the view size. The public
 * methods and their animators set shared flags and values, call invalidate, and report back
 * through SpinnerListener.
 */
package com.selvitra.thermostat.elements;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.selvitra.thermostat.R;

/**
 *
 * Big Spinner with string and gradient
 *
 * Usage
 * XML
 *    <com.selvitra.thermostat.elements.Spinner
 *         android:layout_width="match_parent"
 *         android:layout_height="match_parent"/>
 *
 * Structure:
 *  bitmap    --> unique bitmap on which to draw everything and then draw it to widget's canvas
 *    temp        --> fake canvas based on bitmap in order to operate on bitmap
 *
 *
 * JAVA
 * 1. added xml
 * 2. set listener to add custom functions to spinner events (ready, done, expanded, cancel, retry)
 * 3. call startSpinning() start spinning with an animation
 * 4. call stopSpinning() stop spinning
 * 4. call done() if we have success and display success label for 1 second than calls listener.onDone() to have transition
 * 4. call error() if something happened. cancel and retry taps are reported through listener.onCancel() and listener.onRetry()
 *
 * */

public class Spinner extends View
{
    // ratios
    private static final float BIG_RATIO = 0.5f;
    /**
     * Fraction of side used as the rounded square's edge; with side 1080 the square is 540 px wide
     * in big mode and 270 px in small mode.
     */
    private static final float SMALL_RATIO = 0.25f;

    /**
     * Pixels per dp and per sp, read once in init and used by dp() and sp().
     */
    private float density;
    private float scaledDensity;

    /**
     * View width and height in pixels, set in onSizeChanged.
     */
    int ww;
    int hh;

    /**
     * side is the smaller of width and height. cx and cy are the centre of the side-by-side square
     * at the top-left, so on a wide view cx is left of the view centre. toExpand is recomputed in
     * expand().
     */
    int side;
    int cx;
    int cy;
    int toExpand;

    /**
     * Side-by-side bitmap where the ring is composed. onDraw never clears it, so each animation
     * step calls clearTempCanvas before invalidating.
     */
    Bitmap bitmap;
    Canvas temp;

    Paint bitmapPaint; // paint to draw bitmap to widget's canvas
    Paint paintSpinner; // paint gradient sweep
    SpinnerListener mListener;

    /**
     * Ring rotation in degrees. partialAngle keeps the angle reached at the last repeat, so each
     * 0-270 cycle continues from there instead of jumping back to 0.
     */
    int angle = 0;
    int partialAngle = 0;
    float ratio = BIG_RATIO;
    int spinnerColor = 0xFF2086CB;

    Shader shader;

    ValueAnimator spinnerAnimator;

    Paint bgPaint;        // paint for gradient background
    Paint bgWhitePaint; // white paint for background when not big spinner
    Paint donePaint;
    Paint errorPaint;

    TextPaint textPaint;
    TextPaint textErrorPaint;
    TextPaint textCancelPaint;
    TextPaint textRetryPaint;

    RadialGradient bgGradient;
    /**
     * Radial gradient stops for bgColors, set in onSizeChanged from ratio.
     */
    float[] bgStopColors;


    /**
     * Checkmark stroke progress from 0 to 100, driven by done().
     */
    float donePercentage = 0f;

    Paint outerPaint;
    Paint innerPaint;
    Paint overlayPaint;

    int overlayColor = 0xFFFFFF;
    /**
     * Extra pixels added to each side of the rounded square; stays 0 until expand() animates it.
     */
    int expandGap = 0;

    GestureDetector mDetector;

    boolean showString = true;
    boolean showDone = false;
    boolean showError = false;
    boolean showOverlay = false;
    boolean showPercentage = false;
    boolean showRetry = true;

    String string = "";
    String errorString = "";
    String cancelString = "";
    String retryString = "";

    boolean isBig = false;
    boolean isSpinning = false;

    /**
     * Drawn as "N%" only in small mode and only while showPercentage is set.
     */
    int percentage = 0;

    int[] colorList = {0x112086CB,0xFF2086CB};
    int[] bgColors = {0xFBFFFFFF, 0x10FFFFFF};

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Spinner, 0, 0);

        try {
            // getString returns null when the attribute is absent, so the label falls back to an
            // empty string.
            string = a.getString(R.styleable.Spinner_string);
            if(string == null)
                string = "";
            isBig = a.getBoolean(R.styleable.Spinner_big, false);

        } finally {
            a.recycle();
        }

        if(isBig == false)
            ratio = SMALL_RATIO;

        init();
    }

    /**
     * Tap rectangles under the cancel and retry labels, each stored as four corner points filled
     * in onSizeChanged.
     */
    Area cancelArea = new Area();
    Area retryArea = new Area();

    Point cancelA = new Point();
    Point cancelB = new Point();
    Point cancelC = new Point();
    Point cancelD = new Point();

    Point retryA = new Point();
    Point retryB = new Point();
    Point retryC = new Point();
    Point retryD = new Point();

    /**
     * Reused for every tap, so hit tests allocate nothing.
     */
    Point touchPoint = new Point();

    private void init()
    {
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        mDetector = new GestureDetector(getContext(), new GestureListener());

        //spinner paint
        paintSpinner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSpinner.setFilterBitmap(true);
        paintSpinner.setDither(true);
        paintSpinner.setColor(spinnerColor);
        // SRC_IN keeps the sweep circle only where the bitmap already has pixels, clipping the
        // gradient to the rounded square drawn just before it with outerPaint.
        paintSpinner.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // background gradient paint
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setDither(true);


        bgWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgWhitePaint.setColor(0xE5FFFFFF);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xff808080);
        textPaint.setTextSize(sp(24));

        textErrorPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textErrorPaint.setTextAlign(Paint.Align.LEFT);
        textErrorPaint.setColor(0xFF404040);
        textErrorPaint.setTextSize(sp(24));

        textCancelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textCancelPaint.setTextAlign(Paint.Align.CENTER);
        textCancelPaint.setColor(0xFF404040);
        textCancelPaint.setTextSize(sp(24));

        textRetryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textRetryPaint.setTextAlign(Paint.Align.CENTER);
        textRetryPaint.setColor(0XFF2086CB);
        textRetryPaint.setTextSize(sp(24));

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        donePaint.setColor(0xFF2086CB);
        donePaint.setStrokeWidth(dp(6));
        donePaint.setStyle(Paint.Style.STROKE);

        errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorPaint.setColor(0xFFB0251E);
        errorPaint.setStrokeWidth(dp(6));
        errorPaint.setStyle(Paint.Style.STROKE);

        // gap paints
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setFilterBitmap(true);
        outerPaint.setDither(true);
        outerPaint.setColor(spinnerColor);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setFilterBitmap(true);
        innerPaint.setDither(true);
        innerPaint.setColor(spinnerColor);
        // CLEAR erases the area under the inner rounded square, hollowing the shape into a ring
        // about dp(4) thick.
        innerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(0xFFFFFF);

        // One cycle turns 270 degrees in 1.5 s and repeats until cancelled.
        spinnerAnimator = ValueAnimator.ofInt(0,270);
        spinnerAnimator.setDuration(1500L);
        spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinnerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { partialAngle = angle; }
        });


        spinnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                clearTempCanvas();

                // After stopSpinning or error, updates that still arrive hold the ring at 0
                // degrees.
                if(isSpinning)
                    angle = partialAngle + (Integer)animation.getAnimatedValue();
                else
                    angle = 0;

                invalidate();
            }
        });

        donePath = new Path();
        errorPath = new Path();
        partialPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);


        // The overlay is drawn first, so the background drawn below it paints over it.
        if(showOverlay) {
            overlayPaint.setColor(overlayColor);
            canvas.drawRect(0, 0, ww, hh, overlayPaint);
        }

        // Equivalent to isBig || (!showDone && !showError): the big spinner always shows the ring,
        // the small one only while neither result is shown.
        if((!showDone && !showError && !isBig) || isBig)
        {
            //outer gap
            float rX = dp(5);

            if (isBig)
                rX = dp(10);

            // Outer rounded square centred on cx, cy. With side 1080 in big mode it spans 270 to
            // 810 on each axis, with corner radius 180 + rX at expandGap 0.
            temp.drawRoundRect(cx - side * ratio / 2 - expandGap, cy - side * ratio / 2 - expandGap, cx + side * ratio / 2 + expandGap, cy + side * ratio / 2 + expandGap, side * ratio / 3 + expandGap / 2 + rX, side * ratio / 3 + expandGap / 2 + rX, outerPaint);

            temp.save();
            // Rotating the canvas around the centre turns the sweep gradient, which is what makes
            // the ring appear to spin.
            temp.rotate(angle, cx, cy);
            paintSpinner.setShader(null);
            // Without the shader the circle is filled with plain spinnerColor, so a stopped ring
            // shows as a solid color. Drawing while stopped also cancels the spinner animator.
            if (isSpinning)
                paintSpinner.setShader(shader);
            else
                spinnerAnimator.cancel();

            paintSpinner.setColor(spinnerColor);
            temp.drawCircle(cx, cy, side * ratio, paintSpinner);

            temp.restore();

            //inner gap
            temp.drawRoundRect(cx - side * ratio / 2 - expandGap + dp( 4), cy - side * ratio / 2 - expandGap + dp( 4), cx + side * ratio / 2 + expandGap - dp( 4), cy + side * ratio / 2 + expandGap - dp( 4), side * ratio / 3 + expandGap / 2 - dp( 4) + rX, side * ratio / 3 + expandGap / 2 - dp( 4) +  rX, innerPaint);
        }

        // The background goes on the view canvas after the ring is composed but before the bitmap
        // is copied, so the ring sits on top.
        if(isBig)
            canvas.drawCircle(cx, cy, side, bgPaint);
        else
            canvas.drawRect(0, 0, ww, hh, bgWhitePaint);

        if((!showDone && !showError && !isBig) || isBig)
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);


        if(isBig)
        {
            if(showString == true)
                canvas.drawText(string, cx, cy + sp(24) / 2f, textPaint);
        }

        if(!isBig)
        {
            if(showPercentage == true)
                canvas.drawText(percentage + "%", cx, cy + sp(24) / 2f, textPaint);
        }

        if(showDone)
        {
            // draw the checkmark up to the current animation percentage
            float length = donePathMeasure.getLength();

            partialPath.reset();
            // Extracts the first donePercentage percent of the checkmark's length; at 50 only half
            // the stroke is drawn.
            donePathMeasure.getSegment(0, length * donePercentage/100f, partialPath, true);
            partialPath.rLineTo(0, 0);
            canvas.drawPath(partialPath, donePaint);
        }


        if(showError) {
            canvas.drawPath(errorPath, errorPaint);

            // Wraps the message to the view width minus dp(40); the translate below supplies the
            // matching dp(20) left margin.
            StaticLayout layout = new StaticLayout(errorString, textErrorPaint, (int) (ww - dp(40)), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            canvas.save();

            float h = getTextHeight(errorString, textErrorPaint);

            int numberOfTextLines = layout.getLineCount();

            // Places the message block below centre. With cy 540, side * ratio 540 and two lines
            // of height 60, the top sits at 540 + 540 - 60 = 1020.
            float textYCoordinate = cy + side * ratio - (numberOfTextLines * h / 2f);

            canvas.translate(dp(20), textYCoordinate);

            layout.draw(canvas);

            canvas.restore();

            // Cancel is centred at a quarter width left of cx, retry a quarter width right, both
            // dp(30) above the bottom edge.
            canvas.drawText(cancelString, cx - ww / 4, hh - dp(30), textCancelPaint);

            if (showRetry)
                canvas.drawText(retryString, cx + ww / 4, hh - dp(30), textRetryPaint);
        }

    }


    /**
     * Measures the glyph bounds of the whole string as one line, so it gives ink height, not line
     * spacing.
     */
    private float getTextHeight(String text, Paint paint) {

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();

    }



    Path donePath;
    PathMeasure donePathMeasure;
    Path partialPath;

    Path errorPath;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);

        // Used when the parent gives no limit; AT_MOST caps it at the offered size, and EXACTLY
        // replaces it.
        int fw = 100; //TODO: dp
        int fh = 100; //TODO: dp

        // Determine our width
        if (wmode == MeasureSpec.EXACTLY) {
            fw = wsize;
        } else if (wmode == MeasureSpec.AT_MOST) {
            fw = Math.min(fw, wsize);
        }

        // Determine our height
        if (hmode == MeasureSpec.EXACTLY) {
            fh = hsize;
        } else if (hmode == MeasureSpec.AT_MOST) {
            fh = Math.min(fh, hsize);
        }

        setMeasuredDimension(fw, fh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        ww = w;
        hh = h;

        if(ww < hh)
            side = ww;
        else
            side= hh;

        cx = side / 2;
        cy = side / 2;

        // Negative for typical sizes: dp(40) minus the gap between the view edge and the rounded
        // square's left edge.
        toExpand = (int)(dp(40) - (cx - side * ratio / 2));


        bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);

        temp = new Canvas(bitmap);

        // The sweep goes from the faint to the solid spinnerColor around the centre, giving the
        // ring its fading tail.
        shader = new SweepGradient(cx, cy, colorList, null);

        paintSpinner.setShader(shader);

        // Stops are fractions of the radius side: in big mode 0.25 + 0.0625 = 0.3125, so the first
        // color holds up to about a third of the radius and then fades out.
        bgStopColors = new float[]{ratio / 2 + ratio / 8, 1f};
        bgGradient = new RadialGradient(cx, cy, side, bgColors, bgStopColors, Shader.TileMode.CLAMP);
        bgPaint.setShader(bgGradient);

        donePath.reset();
        // Coordinates are in units of side * ratio / 12. With 1080 px in big mode the unit is 45,
        // so the stroke runs from (cx-148.5, cy+40.5) down to (cx-45, cy+117) and up to (cx+157.5,
        // cy-130.5).
        donePath.moveTo(cx - side * ratio / 12f * 3.3f, cy + side * ratio / 12f * 0.9f);
        donePath.lineTo(cx - side * ratio / 12f, cy + side * ratio / 12f * 2.6f);
        donePath.lineTo(cx + side * ratio / 12f * 3.5f, cy - side * ratio / 12f * 2.9f);

        // Measured once here so onDraw can pull partial segments by length.
        donePathMeasure = new PathMeasure(donePath, false);

        errorPath.reset();
        // Two diagonals three units either side of the centre form the error cross.
        errorPath.moveTo(cx - side * ratio / 12f * 3f, cy - side * ratio / 12f * 3f);
        errorPath.lineTo(cx + side * ratio / 12f * 3f, cy + side * ratio / 12f * 3f);

        errorPath.moveTo(cx + side * ratio / 12f * 3f, cy - side * ratio / 12f * 3f);
        errorPath.lineTo(cx - side * ratio / 12f * 3f, cy + side * ratio / 12f * 3f);


        // Fires onReady once, at the first size change after a listener is set; if the listener is
        // set later, it fires at the next size change.
        if(mListener != null && onReadyCalled == false)
        {
            mListener.onReady();
            onReadyCalled = true;
        }

        // With width 1080 and cx 540 this spans x 68 to 472, from dp(60) above the bottom edge to
        // the bottom: 3/16 of the width either side of the cancel label.
        cancelA.x = cx - ww / 4 - ww / 8 - ww / 16;
        cancelA.y = hh - dp(60);
        cancelB.x = cx - ww / 4 - ww / 8 - ww / 16;
        cancelB.y = hh;
        cancelC.x = cx - ww / 4 + ww / 8 + ww / 16;
        cancelC.y = hh;
        cancelD.x = cx - ww / 4 + ww / 8 + ww / 16;
        cancelD.y = hh  - dp(60);
        cancelArea.a = cancelA;
        cancelArea.b = cancelB;
        cancelArea.c = cancelC;
        cancelArea.d = cancelD;

        // Mirror of the cancel area around cx + ww / 4; with the same numbers it spans x 608 to
        // 1012.
        retryA.x = cx + ww / 4 - ww / 8 - ww / 16;
        retryA.y = hh - dp(60);
        retryB.x = cx + ww / 4 - ww / 8 - ww / 16;
        retryB.y = hh;
        retryC.x = cx + ww / 4 + ww / 8 + ww / 16;
        retryC.y = hh;
        retryD.x = cx + ww / 4 + ww / 8 + ww / 16;
        retryD.y = hh  - dp(60);
        retryArea.a = retryA;
        retryArea.b = retryB;
        retryArea.c = retryC;
        retryArea.d = retryD;

    }

    boolean onReadyCalled = false;

    private float dp(float dpi)
    {
        return dpi * density;
    }

    private float sp(float s)
    {
        return s * scaledDensity;
    }

    private float pw(float percentage)
    {
        return ww/100 * percentage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true for every event keeps the gesture stream coming, so the detector sees the
        // whole tap.
        if (!this.mDetector.onTouchEvent(event)) {
            event.getAction();
        }

        return true;
    }


    /**
     * Clears any success or error state so the ring is drawn again, then runs the spinner
     * animator.
     */
    public void startSpinning()
    {

        showError = false;
        showDone = false;
        isSpinning = true;

        spinnerAnimator.start();


    }

    public void stopSpinning()
    {
        isSpinning = false;
        spinnerAnimator.cancel();
    }

    /**
     * Hides the label and animates the checkmark over 1 s. In small mode the ring disappears at
     * once because showDone is set.
     */
    public void done()
    {
        showDone = true;
        showString = false;

        invalidate();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(1000L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reached when the checkmark animation ends, so the caller's transition starts
                // after the full second.
                if(mListener != null)
                    mListener.onDone();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                clearTempCanvas();

                donePercentage = (float)animation.getAnimatedValue();

                invalidate();
            }
        });

        animator.start();
    }


    public void error()
    {
        // vibrate needs the VIBRATE permission on Android.
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(125);


        // Clearing isSpinning here lets onDraw cancel the spinner animator the next time it draws
        // the ring.
        clearTempCanvas();
        showError = true;
        showString = false;
        isSpinning = false;

        invalidate();

    }

    /**
     * Stored only; shown at the next redraw.
     */
    public void setPercentage(int i)
    {
        this.percentage = i;
    }

    public void displayPercentage(boolean percentage)
    {
        showPercentage = percentage;
    }
    public void expand()
    {
        // Recomputed from the current size. Since expandGap ends at -toExpand, the square's left
        // edge finishes at dp(41) from the view's left whatever the side: cx - side*ratio/2 -
        // expandGap simplifies to dp(41).
        toExpand = (int)(dp(40) - (cx - side * ratio / 2) + dp(1));

        ValueAnimator animator = ValueAnimator.ofInt(0, toExpand);
        animator.setDuration(1000L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            if(mListener != null)
                mListener.onExpanded();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Negated because toExpand is normally negative, which turns the animated value
                // into a growing positive gap.
                expandGap = -(Integer)animation.getAnimatedValue();

                clearTempCanvas();

                invalidate();
            }
        });

        animator.start();

    }

    public void setSpinnerListener(SpinnerListener mListener)
    {
        this.mListener = mListener;
    }
    public void setErrorString(String errorString) { this.errorString = errorString; }
    public void setCancelString(String cancelString) { this.cancelString = cancelString; }
    public void setRetryString(String retryString) { this.retryString = retryString; }


    private void clearTempCanvas()
    {
        // Rebuilds the bitmap if a redraw is requested before onSizeChanged, using 100 px when no
        // size is known yet.
        if(bitmap == null || temp == null)
        {

            if(bitmap != null)
                bitmap.recycle();
            if(side <= 0)
                side = 100;
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0x00000000);

            temp = new Canvas(bitmap);
        }

        // CLEAR with a transparent color wipes every pixel to fully transparent before the next
        // frame is composed.
        temp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void setHasRetry(boolean hasRetry)
    {
        showRetry = hasRetry;
    }


    /**
     * onDown must return true, or GestureDetector stops tracking the gesture and never reports the
     * tap.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Taps only act on the error screen. Cancel is tested first, and retry counts only
            // while it is shown.
            if(showError)
            {
                touchPoint.x = e.getX();
                touchPoint.y = e.getY();

                if(cancelArea.pointIsInside(touchPoint))
                    onCancel();
                else if(retryArea.pointIsInside(touchPoint) && showRetry)
                    onRetry();
            }

            return true;

        }
    }

    /**
     * Gives a short 25 ms buzz, shorter than error(), then forwards to the listener if one is set.
     */
    public void onCancel()
    {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);

        if(mListener != null)
            mListener.onCancel();
    }

    public void onRetry()
    {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);

        if(mListener != null)
            mListener.onRetry();
    }


    /**
     * Callbacks from the spinner: onReady after sizing, onDone after the checkmark, onExpanded
     * after expand, and onCancel and onRetry from error-screen taps.
     */
    public interface SpinnerListener
    {
        void onDone();
        void onExpanded();
        void onCancel();
        void onRetry();
        void onReady();
    }


}
