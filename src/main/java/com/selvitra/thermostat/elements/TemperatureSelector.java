/*
 * A horizontally scrolling number picker draws its values a quarter of the view width apart,
 * shifted by positionX, so that the value under the centre window is the current one. Drags move
 * positionX, lifting the finger snaps it to the nearest slot, taps on the side zones step one
 * slot, and a tap on the centre window selects the value and reports it to the listener. In
 * dashboard mode the view also slides up and down by its own height. There it swaps the strip for
 * a coloured status band for the setting, set and not-set states, and slides itself down after a
 * delay posted on handlerToHide. Most strokes go to an offscreen bitmap, which the scroll and
 * animation paths wipe with clearTempCanvas before they invalidate.
 */
package com.selvitra.thermostat.elements;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selvitra.thermostat.R;

import java.math.BigDecimal;

public class TemperatureSelector extends View {


    /**
     * Width-to-height ratio that onMeasure enforces.
     */
    private static final float RATIO = 2.75f;

    //Formazione dei numeri
    private int mMin = 0;
    private int mMax = 100;
    private float mStep = 0.1f;
    /**
     * One label per slot, built by setDisplayedValues; slot i sits at i * pw(25) along the strip.
     */
    private String[] mDisplayedValues;

    //Strings
    private String temperatureSelectedString = "";
    private String temperatureNotSelectedString = "";
    private String temperatureSettingString = "";
    private String stringToShowWhenSelecting = "";

    //Colors
    private int mContainerColor = 0;
    /**
     * Band colour driven by the set and not-set fades; onDraw replaces its alpha with 90.
     */
    private int colorNotification;

    //Paints
    private Paint mSelectorPaint;
    private Paint mTextPaint;
    private Paint mLinePaint;
    private Paint mContainerPaint;

    //Hide Rect
    Paint transparentPaint;
    /**
     * Both erase pixels on the offscreen canvas; the blurred one erases with soft edges.
     */
    Paint transparentBlurPaint;

    //Altezza e larghezza
    private float hh;
    private float ww;

    //Conversione a dp
    private float density;
    private float scaledDensity;

    /**
     * Horizontal strip offset in pixels: 0 centres the first label and (n - 1) * pw(25) the last,
     * the range that snapping and taps keep it in.
     */
    private float positionX = 0;

    /**
     * Offscreen canvas over bitmap, sized to the view in onSizeChanged; strokes pile up on it
     * until clearTempCanvas wipes it.
     */
    Canvas temp;
    Bitmap bitmap;

    GestureDetector mDetector;
    private Point p;
    /**
     * Touch zones placed in onSizeChanged: the side zones step one slot and selectArea confirms
     * the centred value.
     */
    private Area leftArea;
    private Area rightArea;
    private Area selectArea;

    private Point leftA, leftB, leftC, leftD;
    private Point rightA, rightB, rightC, rightD;
    private Point selectA, selectB, selectC, selectD;

    /**
     * Blocks selected from running again while a selection is in progress; cleared when the
     * setting or set animation ends, or at once outside dashboard mode.
     */
    private boolean settingTemperature = false;

    /**
     * Set by the last tap or scroll so onTouchEvent can tell whether an up event ends a drag.
     */
    private boolean isSingleTap = false;
    /**
     * Starts true, so in dashboard mode the view begins slid down and ignores touches until
     * slideUp.
     */
    private boolean isDown = true;
    private boolean isSlidedUP = false;
    private boolean isHiding = false;
    private boolean isDashboard = true;

    private Path leftArrowPath;
    private Path rightArrowPath;


    //Notification
    private float heightNotification;
    private int opacityTextNotification;
    private int opacitySelectedTemperature = 255;
    /**
     * Lets hideSelectedTemperatureString fade the caption once per slide-up; slideUp clears it.
     */
    private boolean selectedTemperatureHidden = false;
    /**
     * While true, onDraw shows the status band instead of the strip.
     */
    private boolean temperatureIsSet = false;

    /**
     * Built with the thread that constructs the view; posting and removing runnableToHide on it
     * makes up the auto-hide delay.
     */
    private Handler handlerToHide = new Handler();
    /**
     * Auto-hide action; outside dashboard mode it does nothing.
     */
    private Runnable runnableToHide = new Runnable() {
        @Override
        public void run() {
            if (isDashboard) {
                slideDown();
            }
        }
    };

    /**
     * Last selected or assigned value, read by getTemperature and by temperatureSet for its
     * caption.
     */
    private float temperature = 0;

    public void setTemperatureSelectorListener(TemperatureSelectorListener listener) {
        mTemperatureSelectorListener = listener;
    }

    private TemperatureSelectorListener mTemperatureSelectorListener = null;

    /**
     * Attributes are read by their position in the styleable array, and absent strings become
     * empty. setDisplayedValues must follow the reads because it uses min, max and step.
     */
    public TemperatureSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TemperatureSelector, 0, 0);
        try {
            mMin = attributes.getInt(2, 0);
            mMax = attributes.getInt(1, 100);
            mStep = attributes.getFloat(3, 0.1f);
            temperatureSelectedString = attributes.getString(5) != null ? attributes.getString(5) : "";
            temperatureNotSelectedString = attributes.getString(4) != null ? attributes.getString(4) : "";
            temperatureSettingString = attributes.getString(6) != null ? attributes.getString(6) : "";
            isDashboard = attributes.getBoolean(0, true);

        } finally {
            attributes.recycle();
        }

        setDisplayedValues();

        init();
    }

    /**
     * Creates the paints, paths, gesture detector and hit-test points once; their coordinates are
     * filled in later by onSizeChanged.
     */
    private void init() {

        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        mContainerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mContainerPaint.setColor(mContainerColor);
        mContainerPaint.setAlpha(90);

        //Paints
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(dp(1));

        mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectorPaint.setColor(Color.WHITE);
        mSelectorPaint.setStrokeWidth(dp(2));
        mSelectorPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Selvitra-normal.otf"));

        transparentPaint = new Paint();
        transparentPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases whatever lies under the shape instead of painting a colour.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        transparentPaint.setAntiAlias(true);

        transparentBlurPaint = new Paint();
        transparentBlurPaint.setColor(Color.TRANSPARENT);
        transparentBlurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        transparentBlurPaint.setAntiAlias(true);
        transparentBlurPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        leftArrowPath = new Path();
        rightArrowPath = new Path();

        mDetector = new GestureDetector(getContext(), new mListener());
        leftArea = new Area();
        rightArea = new Area();
        selectArea = new Area();

        leftA = new Point();
        leftB = new Point();
        leftC = new Point();
        leftD = new Point();

        rightA = new Point();
        rightB = new Point();
        rightC = new Point();
        rightD = new Point();

        selectA = new Point();
        selectB = new Point();
        selectC = new Point();
        selectD = new Point();

        p = new Point();

        // hh is still 0 before onSizeChanged, so onDraw reapplies this offset on each frame while
        // the view is down.
        if (isDown && isDashboard) {
            animate().translationY(hh).setDuration(0).start();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Keeps the view pushed down by its own height while it is hidden in dashboard mode.
        if (isDown && isDashboard) {
            setTranslationY(hh);
        }

        if (temperatureIsSet == false) {

            mContainerPaint.setColor(mContainerColor);
            mContainerPaint.setAlpha(90);
            // The container background goes straight to the screen canvas, beneath the offscreen
            // layer.
            canvas.drawRect(0, 0, ww, hh, mContainerPaint);

            //Outer Line
            temp.drawLine(pw(7), ph(26), pw(36), ph(26), mLinePaint);
            temp.drawLine(ww - pw(36), ph(26), ww - pw(7), ph(26), mLinePaint);

            temp.drawLine(pw(7), ph(67), pw(36), ph(67), mLinePaint);
            temp.drawLine(ww - pw(36), ph(67), ww - pw(7), ph(67), mLinePaint);

            //Temperature
            mTextPaint.setAlpha(255);
            mTextPaint.setTextSize(ph(20));
            // Label i is drawn at centre + i * pw(25) - positionX: with pw(25) = 100 and positionX
            // = 300, label 3 lands at the centre.
            float x = ww / 2;

            for (String s : mDisplayedValues) {
                temp.drawText(temperatureToString(Float.valueOf(s)), x - positionX, ph(51.5f) + (ph(25) / 4), mTextPaint);
                x += pw(25);
            }

            //Temperature selected string
            if (isDashboard) {
                mTextPaint.setTextSize(ph(12));
                mTextPaint.setAlpha(opacitySelectedTemperature);
                temp.drawText(temperatureSelectedString, ww / 2, ph(94), mTextPaint);
            }


            // Erases the centre window from the layer so the small labels do not show beneath the
            // enlarged ones drawn later.
            temp.drawRect(
                    pw(36),
                    ph(13),
                    ww - pw(36),
                    ph(80),
                    transparentPaint
            );

            //Blurred hide
            temp.drawRect(-20, ph(28) + 0, pw(18), ph(65), transparentBlurPaint);
            temp.drawRect(ww + 20, ph(28) + 0, ww - pw(18), ph(65), transparentBlurPaint);

            //Arrows
            leftArrowPath.reset();
            // The path has just been reset, so the chevron is rebuilt from the current size on
            // each frame.
            leftArrowPath.moveTo(pw(14.04f), ph(37.33f));
            leftArrowPath.lineTo(pw(9.7f), ph(47.33f));
            leftArrowPath.lineTo(pw(14.04f), ph(57.33f));

            temp.drawPath(leftArrowPath, mSelectorPaint);

            rightArrowPath.reset();
            rightArrowPath.moveTo(ww - pw(14.04f), ph(37.33f));
            rightArrowPath.lineTo(ww - pw(9.7f), ph(47.33f));
            rightArrowPath.lineTo(ww - pw(14.04f), ph(57.33f));

            temp.drawPath(rightArrowPath, mSelectorPaint);

            // Composites the layer onto the screen, including anything still on it from earlier
            // frames.
            canvas.drawBitmap(bitmap, 0, 0, null);

            //Selector
            canvas.drawRoundRect(
                    pw(36),
                    ph(13),
                    ww - pw(36),
                    ph(80),
                    dp(25),
                    dp(25),
                    mSelectorPaint
            );

            //Selected Temperature
            canvas.clipRect(
                    pw(36),
                    ph(13),
                    ww - pw(36),
                    ph(80));
            // Clipped to the window, the labels are drawn again at 1.5 times the size, so only the
            // centred value shows enlarged.
            x = ww / 2;
            mTextPaint.setTextSize(ph(20) * 1.5f);
            mTextPaint.setAlpha(255);
            for (String s : mDisplayedValues) {
                canvas.drawText(temperatureToString(Float.valueOf(s)), x - positionX, ph(51.5f) + ((ph(25) * 1.5f) / 4), mTextPaint);
                x += pw(25);
            }

        } else {
            // The band rises from the bottom edge; its height and text opacity come from the
            // animation in temperatureSetting.
            mContainerPaint.setColor(colorNotification);
            mContainerPaint.setAlpha(90);
            canvas.drawRect(0, hh - heightNotification, ww, hh, mContainerPaint);

            mTextPaint.setTextSize(ph(12));
            mTextPaint.setAlpha(opacityTextNotification);
            canvas.drawText(stringToShowWhenSelecting, ww / 2, ph(91), mTextPaint);
        }
    }

    /**
     * Shrinks whichever side is too large for the 2.75 ratio. At 550 x 300 with no padding,
     * widthFromHeight is 825, so the width stays and the height becomes 200; at 1000 x 100 the
     * width drops to 275.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithoutPadding = height - getPaddingTop() - getPaddingBottom();

        int widthFromHeight = (int) (heightWithoutPadding * RATIO);
        int heightFromWidth = (int) (widthWithoutPadding / RATIO);

        if (widthWithoutPadding > widthFromHeight) {
            width = widthFromHeight + getPaddingLeft() + getPaddingRight();
        } else {
            height = heightFromWidth + getPaddingTop() + getPaddingBottom();
        }


        setMeasuredDimension(width, height);
    }

    /**
     * Stores the size, rebuilds the offscreen bitmap at that size and places the hit zones as
     * percentages of it; every pw and ph value depends on this having run.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        ww = w;
        hh = h;

        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        temp = new Canvas(bitmap);

        mTextPaint.setTextSize(ph(25));

        // Left zone covers the outer 19.32% of the width between 18.66% and 73.33% of the height,
        // with corners a to d going around the rectangle.
        leftA.x = 0;
        leftA.y = ph(18.66f);

        leftB.x = pw(19.32f);
        leftB.y = ph(18.66f);

        leftC.x = pw(19.32f);
        leftC.y = ph(73.33f);

        leftD.x = 0;
        leftD.y = ph(73.33f);

        leftArea.a = leftA;
        leftArea.b = leftB;
        leftArea.c = leftC;
        leftArea.d = leftD;

        // The right zone mirrors the left one from the right edge.
        rightA.x = ww;
        rightA.y = ph(18.66f);

        rightB.x = ww - pw(19.32f);
        rightB.y = ph(18.66f);

        rightC.x = ww - pw(19.32f);
        rightC.y = ph(73.33f);

        rightD.x = ww;
        rightD.y = ph(73.33f);

        rightArea.a = rightA;
        rightArea.b = rightB;
        rightArea.c = rightC;
        rightArea.d = rightD;

        // The centre zone spans 35% to 65% of the width, a little wider than the drawn window at
        // 36% to 64%.
        selectA.x = pw(35);
        selectA.y = ph(13.3f);

        selectB.x = pw(35);
        selectB.y = ph(81.33f);

        selectC.x = ww - pw(35);
        selectC.y = ph(81.33f);

        selectD.x = ww - pw(35);
        selectD.y = ph(13.3f);

        selectArea.a = selectA;
        selectArea.b = selectB;
        selectArea.c = selectC;
        selectArea.d = selectD;

    }

    /**
     * Returning false while hidden in dashboard mode lets touches pass on. Otherwise an up event
     * the detector leaves unhandled, as after a drag or a fling, snaps the strip unless the last
     * gesture was a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isDown && isDashboard) {
            return false;
        }

        boolean handled = mDetector.onTouchEvent(event);
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            if (!isSingleTap) {
                stopScrollX();
            }

            return true;
        }

        return handled;
    }

    /**
     * Rebuilds the labels but keeps positionX, so the same pixel offset may now point at a
     * different value.
     */
    public void setMin(int min) {
        mMin = min;
        setDisplayedValues();
        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        mMax = max;
        setDisplayedValues();
        invalidate();
        requestLayout();
    }

    /**
     * Takes a whole number; a fractional step can come only from the attribute read in the
     * constructor.
     */
    public void setStep(int step) {
        mStep = step;
        setDisplayedValues();
        invalidate();
        requestLayout();
    }

    /**
     * Count is (max - min) / step rounded, plus one: 0 to 100 by 0.1 gives 1001 labels. Each label
     * is min + i * step computed in BigDecimal from the step's decimal string, so labels keep the
     * step's decimal digits, which setTemperature's exact text match relies on. With max above
     * min, a zero step rounds the count to Integer.MAX_VALUE, the + 1 overflows and the allocation
     * throws.
     */
    private void setDisplayedValues() {
        mDisplayedValues = new String[Math.round((mMax - mMin) / mStep) + 1];
        for (int i = 0; i < mDisplayedValues.length; i++)
            mDisplayedValues[i] = String.valueOf(new BigDecimal(Float.toString(mStep)).multiply(BigDecimal.valueOf(i)).add(BigDecimal.valueOf(mMin)).floatValue());
    }

    /**
     * Scales by display density: at density 2, dp(25) is 50 px.
     */
    private float dp(float px) {
        return px * density;
    }

    private float sp(float px) {
        return px * scaledDensity;
    }

    /**
     * Percent of the view height: with hh = 200, ph(50) is 100; it returns 0 before onSizeChanged.
     */
    private float ph(float percent) {
        return (hh / 100) * percent;
    }

    /**
     * Percent of the view width; pw(25) is the slot pitch used throughout the strip.
     */
    private float pw(float percent) {
        return (ww / 100) * percent;
    }

    //Gestures
    class mListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * onTouchEvent returns this result for the down event, and true keeps the rest of the
         * gesture coming to the view.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }

        /**
         * The base class reports the fling as unhandled, so onTouchEvent snaps after a fling just
         * as after a drag.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * distanceX is the movement since the previous scroll event and is positive when the
         * finger moves left, which moves the strip toward higher labels.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            isSingleTap = false;

            hideSelectedTemperatureString();
            scrollX(distanceX);

            return true;
        }

        /**
         * The left and right zones step one slot down or up and the centre zone confirms, tested
         * in that order.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            isSingleTap = true;

            p.x = event.getX();
            p.y = event.getY();

            if (leftArea.pointIsInside(p)) {
                moveTap(-pw(25));
            } else if (rightArea.pointIsInside(p)) {
                moveTap(pw(25));
            } else if (selectArea.pointIsInside(p)) {
                selected();
            }

            return true;
        }
    }

    /**
     * Fades the caption from 255 to 0 over 200 ms, only once until slideUp clears the flag.
     */
    private void hideSelectedTemperatureString() {
        if(!selectedTemperatureHidden) {
            selectedTemperatureHidden = true;
            //Hide selected string
            ValueAnimator va = ValueAnimator.ofInt(255, 0);
            va.setDuration(200);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    opacitySelectedTemperature = (int) animation.getAnimatedValue();
                    clearTempCanvas();
                    invalidate();
                }
            });
            va.start();
        }
    }

    /**
     * Each movement pushes the auto-hide back to 3 s after the latest one. Nothing is clamped
     * here, so a drag may pass either end until stopScrollX runs.
     */
    private void scrollX(float distance) {
        handlerToHide.removeCallbacks(runnableToHide);
        handlerToHide.postDelayed(runnableToHide, 3000);
        positionX += distance;
        clearTempCanvas();
        invalidate();
    }

    /**
     * Snaps to the nearer slot, then clamps to the ends. With pw(25) = 100, positionX 260 leaves
     * 60, above half, so it moves +40 to 300; 230 leaves 30 and moves -30 to 200. After a drag
     * past the start, -30 % 100 is -30 in Java, which gives +30 back to 0.
     */
    private void stopScrollX() {
        float resto = positionX % pw(25);
        final float startPosition = positionX;

        hideSelectedTemperatureString();

        if (resto != 0) {
            //Cambiare cifra
            float offset;
            if (resto > pw(25) / 2) {
                offset = pw(25) - resto;
            } else {
                offset = -resto;
            }
            if(positionX + offset < 0){
                offset = -positionX;
            } else if(positionX+offset > ((mDisplayedValues.length-1)*pw(25))){
                offset = ((mDisplayedValues.length-1)*pw(25))-positionX;
            }
            final float delta = offset;

            // Each frame starts again from startPosition and adds the animated fraction of delta,
            // so frames do not build on one another.
            ValueAnimator va = ValueAnimator.ofFloat(0, 1);
            va.setDuration(400);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    positionX = startPosition;
                    scrollX(delta * ((float) animation.getAnimatedValue()));
                }
            });
            va.start();
        }
    }

    /**
     * Vibrates for 25 ms, then jumps at once without animation; the clamp turns a left tap at
     * positionX 0 into a move of 0.
     */
    private void moveTap(float distance) {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);

        hideSelectedTemperatureString();

        if (positionX + distance < 0) {
            distance = -positionX;
        } else if (positionX + distance > ((mDisplayedValues.length - 1) * pw(25))) {
            distance = ((mDisplayedValues.length - 1) * pw(25)) - positionX;
        }
        final float startPosition = positionX;
        final float delta = distance;

        positionX = startPosition;
        scrollX(delta);
    }

    /**
     * Takes the value under the window, cancels the pending auto-hide, enters the setting state
     * and then reports the value to the listener.
     */
    private void selected() {

        if(settingTemperature) return;

        settingTemperature = true;


        // The index is the nearest slot to positionX. positionX 250 with a 100 px slot reads
        // index 3 (rounded), so a float positionX a hair under a slot still reads that slot.
        temperature = Float.parseFloat(mDisplayedValues[Math.max(0, Math.min(mDisplayedValues.length - 1, Math.round(positionX / pw(25))))]);
        Log.d("SELECTED", "" + temperature);
        handlerToHide.removeCallbacks(runnableToHide);
        temperatureSetting();
        if (mTemperatureSelectorListener != null) {
           mTemperatureSelectorListener.onTemperatureSelected(temperature);
        }

    }

    /**
     * Runs when slideUp's animation ends: it schedules the auto-hide 3 s later and tells the
     * listener.
     */
    private void slidedUp() {
        isSlidedUP = true;
        handlerToHide.postDelayed(runnableToHide, 3000);
        if (mTemperatureSelectorListener != null) {
            mTemperatureSelectorListener.onSlidedUp();
        }
    }

    /**
     * Runs when slideDown's animation ends; dropping the pending runnable keeps a later auto-hide
     * from firing while the view is already down.
     */
    private void slidedDown() {
        isSlidedUP = false;
        handlerToHide.removeCallbacks(runnableToHide);
        if (mTemperatureSelectorListener != null) {
            mTemperatureSelectorListener.onSlidedDown();
        }
    }

    public boolean isSlidedUP() {
        return isSlidedUP;
    }

    /**
     * Moves the view down by its height over 600 ms. isDown is set at the start, so in dashboard
     * mode touches are ignored during the animation.
     */
    public void slideDown() {
        isDown = true;
        animate().translationY(hh).setDuration(600).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mTemperatureSelectorListener != null) {
                    mTemperatureSelectorListener.onWillSlideDown();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                slidedDown();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Resets the status and caption state and redraws before animating back to 0, so the view
     * comes up showing the strip.
     */
    public void slideUp() {
	    temperatureIsSet = false;
        isDown = false;
        opacitySelectedTemperature = 255;
        selectedTemperatureHidden = false;
        invalidate();
        animate().translationY(0).setDuration(600).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mTemperatureSelectorListener != null) {
                    mTemperatureSelectorListener.onWillSlideUp();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                slidedUp();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Shows the set status: the caption plus the value, for example the selected string followed
     * by "21.F", a 125 ms vibration and a 250 ms colour fade into the band. When the fade ends,
     * the auto-hide is posted 2 s later and settingTemperature is released.
     */
    public void temperatureSet() {
        settingTemperature = true;
        temperatureIsSet = true;
        stringToShowWhenSelecting = temperatureSelectedString + " " + temperatureToString(temperature);

        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(125);

        // Only the RGB part matters, since onDraw sets the band alpha to 90 after setColor.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, 0x1DEF1A);
        colorAnimation.setDuration(250);
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handlerToHide.postDelayed(runnableToHide, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                colorNotification = (int) animator.getAnimatedValue();
                clearTempCanvas();
                invalidate();
            }
        });
        colorAnimation.start();

        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                settingTemperature = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Same band fade as temperatureSet, with the not-selected caption and another colour; it
     * leaves settingTemperature untouched.
     */
    public void temperatureNotSet() {

	    temperatureIsSet = true;
        stringToShowWhenSelecting = temperatureNotSelectedString;
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(125);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, 0xED1A1A);
        colorAnimation.setDuration(250);
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handlerToHide.postDelayed(runnableToHide, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                colorNotification = (int) animator.getAnimatedValue();
                clearTempCanvas();
                invalidate();
            }
        });
        colorAnimation.start();
    }

    /**
     * In dashboard mode the band shrinks from full height toward 28% while its text fades in over
     * 400 ms. At fraction 0.5 the band is half the height and the text alpha is 127; below 0.28
     * the height holds at ph(28).
     */
    public void temperatureSetting() {
        if(isDashboard) {
            temperatureIsSet = true;
        }

        stringToShowWhenSelecting = temperatureSettingString;

        // Outside dashboard mode no animation runs to clear the flag, so it is cleared here.
        if(!isDashboard) {
            settingTemperature = false;
            return;
        }

        // Once onDraw applies alpha 90, a transparent colour draws as translucent black, and that
        // is what the band shows during this animation.
        colorNotification = Color.TRANSPARENT;

        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(125);

        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(400);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                opacityTextNotification = (int) ((1-anim) * 255);
                heightNotification = hh * anim;
                if(heightNotification < ph(28)) heightNotification = ph(28);
                clearTempCanvas();
                invalidate();
            }
        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                settingTemperature = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Accepts only a value whose String.valueOf text equals a label, so 21.5f matches "21.5"; any
     * other value is ignored. positionX becomes the label's index times the slot pitch.
     */
    public void setTemperature(final float temperature){
        boolean isInside = false;
        int v = 0;
        for(String s : mDisplayedValues){
            if(s.equals(String.valueOf(temperature))) {
                isInside = true;
                break;
            }
            v++;
        }

        if(!isInside) return;

        this.temperature = temperature;
        // Before layout pw(25) is 0, so this sets 0 and the delayed retry works it out again.
        positionX = pw(25)*v;

        if(ww > 0) {
            clearTempCanvas();
        } else {
            // Not laid out yet: retry once the view has a size
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTemperature(temperature);
                }
            }, 200);
        }
        invalidate();
    }

    /**
     * Outside dashboard mode, reading the value also selects it, which reports it to the listener.
     */
    public float getTemperature(){
        if(!isDashboard){
            selected();
        }
        return temperature;
    }

    /**
     * The colour's own alpha is replaced by 90 when drawn.
     */
    public void changeContainerColor(int color){
        mContainerColor = color;
        invalidate();
    }

    /**
     * Keeps the integer part and maps only the first fractional digit to a letter, 1 to B through
     * 9 to J, with 0 giving A: 21.5 becomes "21.F" and 20.0 becomes "20.A".
     */
    private String temperatureToString(float temperature){
        String s = String.valueOf(temperature);

        String s2 = "";
        String[] decade = s.split("\\.");

        s2 += decade[0];

        if(decade.length > 1){
            switch (decade[1].charAt(0)){
                case '1':
                    s2 += ".B";
                    break;
                case '2':
                    s2 += ".C";
                    break;
                case '3':
                    s2 += ".D";
                    break;
                case '4':
                    s2 += ".E";
                    break;
                case '5':
                    s2 += ".F";
                    break;
                case '6':
                    s2 += ".G";
                    break;
                case '7':
                    s2 += ".H";
                    break;
                case '8':
                    s2 += ".I";
                    break;
                case '9':
                    s2 += ".J";
                    break;
                default:
                    s2 += ".A";
                    break;
            }
        }

        return s2;

    }

    /**
     * Recreates the layer if it is missing, which needs a non-zero view size, then erases every
     * pixel.
     */
    private void clearTempCanvas(){
        if(bitmap == null || temp == null) {
            if(bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            temp = new Canvas(bitmap);
        }
        temp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

}
