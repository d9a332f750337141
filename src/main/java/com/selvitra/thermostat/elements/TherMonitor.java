/*
 * Draws a square thermostat panel and turns touch gestures on it into mode, scheduler, eco and
 * temperature-tap events for a TherMonitorListener. Inside a rounded frame it shows a carousel of
 * four scheduler names at the top, a carousel of the three modes at the bottom, the temperature
 * and humidity readings, and status icons. Carousel text is drawn into an offscreen bitmap, which
 * clearTempCanvas erases before each invalidate, and that bitmap is then copied onto the view
 * canvas. Touches go from onTouchEvent to a GestureDetector: a drag shifts a carousel offset,
 * release snaps it to a slot, and a tap animates it one slot forward. modeSelected or
 * schedulerSelected then read the final slot, update state, recentre the offset and notify the
 * listener, while setMeasurements pushes state in from outside without notifying it.
 */
package com.selvitra.thermostat.elements;

import android.animation.Animator;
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
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selvitra.thermostat.R;

/**
 * Every position and size below comes from pw and ph, percentages of the current width and height,
 * so the layout scales with the view; several calls use ww for both axes and rely on onMeasure
 * keeping the view square.
 */
public class TherMonitor extends View {

    /**
     * Mode codes, also the values handed to onModeChanged and read from setMeasurements; tapping
     * the bottom carousel cycles AUTO, MANUAL, AWAY, AUTO.
     */
    private static final int MODE_AWAY = 0;
    private static final int MODE_MANUAL = 1;
    private static final int MODE_AUTO = 2;
    /**
     * Scheduler codes, treated as a ring of four: each one's left neighbour is the previous code
     * and its right neighbour the next, with SCHEDULER4 and SCHEDULER1 adjacent.
     */
    private static final int SCHEDULER1 = 0;
    private static final int SCHEDULER2 = 1;
    private static final int SCHEDULER3 = 2;
    private static final int SCHEDULER4 = 3;
    /**
     * Records which carousel the latest scroll began in, so the release handled in onTouchEvent
     * knows which one to snap.
     */
    private static final int TAP_NONE = 0;
    private static final int TAP_ECO = 1;
    private static final int TAP_TEMP = 2;
    private static final int TAP_MODE = 3;
    private static final int TAP_SCHEDULER = 4;
    /**
     * Compared with the ints given to setMeasurements: ECO_ON lights the leaf and DOUT_ON lights
     * the flame or snowflake; any other value draws them dimmed.
     */
    private static final int ECO_OFF = 0;
    private static final int ECO_ON = 1;
    private static final int DOUT_OFF = 0;
    private static final int DOUT_ON = 1;

    /**
     * Rounded frame outline, rebuilt on each draw and used to clip both the offscreen label canvas
     * and the view canvas.
     */
    Path clipPath;

    /**
     * One point reused for every hit test, so touch handling allocates nothing per event.
     */
    private Point p;

    /**
     * Touch regions in pixels, built in onSizeChanged from the same percentages as the grid lines;
     * they stay null until the first size change.
     */
    private Area ecoArea, modeArea, schedulerArea, tempArea;

    /**
     * Canvas over bitmap where only the carousel labels are drawn; the bitmap keeps its pixels
     * between frames, so without clearTempCanvas old label positions would stay visible.
     */
    Canvas temp;

    Bitmap bitmap;


    /**
     * Carousel labels: the three mode names and four scheduler names come from XML attributes, and
     * the scheduler names can be replaced through setScheduler1Name to setScheduler4Name.
     */
    private String mAutoString;
    private String mAwayString;
    private String mManualString;
    private String mScheduler1string;
    private String mScheduler2string;
    private String mScheduler3string;
    private String mScheduler4string;

    /**
     * Display state shown until setMeasurements supplies values; mode and scheduler also change
     * through the carousels, eco through a tap on the eco area.
     */
    private int mode = MODE_AUTO;
    private int scheduler = SCHEDULER1;
    private int eco = ECO_ON;
    private int dout = DOUT_ON;
    /**
     * Season 0 draws the flame and any other value the snowflake; season 1 also hides the leaf and
     * ignores taps on the eco area.
     */
    private int season = 0;
    private int humidity = 31;
    private float temperature = (float) 21.2;

    private Paint mContainerPaint;
    private Paint mSelectorPaint;
    private Paint mLinePaint;
    private Paint transparentBlurPaint;

    private TextPaint textSchedulerPaint;
    private TextPaint textMeasuresPaint;

    private Drawable dropIcon;
    private Drawable leafIcon;
    private Drawable flameIcon;
    private Drawable snowflakeIcon;

    /**
     * View width and height in pixels, set in onSizeChanged; until then every pw and ph result is
     * zero.
     */
    private float ww, hh;

    /**
     * Horizontal offsets of the two carousels. Each rests at one label spacing (pw(80.43) for
     * modes, pw(85.43) for schedulers), which centres the current label; an offset of 0 centres
     * the left label and twice the spacing the right one.
     */
    private float modePositionX = 0;
    private float schedulerPositionX = 0;
    /**
     * Alpha from 0 to 255 for the scheduler labels; it fades as the mode enters or leaves AUTO and
     * is set directly by setMeasurements.
     */
    private float schedulerOpacity = 255;

    private float scaledDensity;
    private float density;

    /**
     * Set by the last tap or scroll callback; onTouchEvent snaps a carousel on release only when
     * the last one was a scroll.
     */
    private boolean isSingleTap = false;

    private int areaTap = TAP_NONE;

    /**
     * Optional receiver of mode, scheduler, eco and temperature-tap events; every call site checks
     * it for null.
     */
    private TherMonitorListener mTherMonitorListener = null;

    GestureDetector mDetector;

    public TherMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TherMonitor,
                0, 0);

        try {
            // Values are read by index, so 0 to 6 must follow the order of the attributes in the
            // styleable: auto, away, manual, then the four schedulers.
            mAutoString = a.getString(0);
            mAwayString = a.getString(1);
            mManualString = a.getString(2);
            mScheduler1string = a.getString(3);
            mScheduler2string = a.getString(4);
            mScheduler3string = a.getString(5);
            mScheduler4string = a.getString(6);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        init();
    }

    private void init() {

        // Pixels per dp, used by dp() for stroke widths; scaledDensity feeds sp().
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;


        // All interaction is decided by the callbacks in mListener; onTouchEvent passes every
        // event to this detector.
        mDetector = new GestureDetector(getContext(), new mListener());

        mContainerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mContainerPaint.setColor(Color.TRANSPARENT);
        mContainerPaint.setAlpha(90);

        mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectorPaint.setColor(Color.WHITE);
        mSelectorPaint.setStrokeWidth(dp(2));
        mSelectorPaint.setStyle(Paint.Style.STROKE);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(dp(1f));
        mLinePaint.setStyle(Paint.Style.STROKE);

        transparentBlurPaint = new Paint();
        transparentBlurPaint.setColor(Color.TRANSPARENT);
        transparentBlurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        transparentBlurPaint.setAntiAlias(true);
        transparentBlurPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        textSchedulerPaint = new TextPaint();
        textSchedulerPaint.setColor(Color.WHITE);
        textSchedulerPaint.setStyle(Paint.Style.FILL);
        textSchedulerPaint.setAntiAlias(true);
        // Centre alignment makes the x passed to drawText the middle of each carousel label.
        textSchedulerPaint.setTextAlign(Paint.Align.CENTER);
        textSchedulerPaint.setLinearText(true);

        textMeasuresPaint = new TextPaint();
        textMeasuresPaint.setColor(Color.WHITE);
        textMeasuresPaint.setStyle(Paint.Style.FILL);
        textMeasuresPaint.setAntiAlias(true);
        // Right alignment makes the temperature and humidity end at their x coordinate, so extra
        // digits grow leftward.
        textMeasuresPaint.setTextAlign(Paint.Align.RIGHT);
        textMeasuresPaint.setLinearText(true);
        // The temperature string from temperatureToString, with a letter in place of its decimal
        // digit, is drawn in this face.
        textMeasuresPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Selvitra-normal.otf"));

        // Icons are loaded once; each draw tints them white and sets their alpha to show the
        // bright, dim or hidden state.
        dropIcon = getResources().getDrawable(R.drawable.ic_drop, null);
        leafIcon = getResources().getDrawable(R.drawable.ic_eco_on, null);
        flameIcon = getResources().getDrawable(R.drawable.ic_flame, null);
        snowflakeIcon = getResources().getDrawable(R.drawable.ic_snowflake, null);

        clipPath = new Path();

        p = new Point();
    }

    public void setTherMonitorListener(TherMonitorListener therMonitorListener) {
        this.mTherMonitorListener = therMonitorListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Outline inset by 2 dp so the 2 dp stroke is not cut at the view edges; the corner radius
        // is 34% of the width, 170 px on a 500 px view.
        canvas.drawRoundRect(dp(2),dp(2),ww-dp(2),ww-dp(2), pw(34),pw(34),mSelectorPaint);

        clipPath.reset();
        clipPath.addRoundRect(dp(2),dp(2),ww-dp(2),ww-dp(2), pw(34),pw(34), Path.Direction.CW);

        String currentModeText, nearModeText, farModeText;

        String currentSchedulerText="", nearSchedulerText="", farSchedulerText="";

        // Clipping the offscreen canvas keeps labels that slide out of the frame from showing past
        // the rounded corners.
        temp.clipPath(clipPath);



        // Chooses left (far), centred (current) and right (near) labels so the screen always shows
        // the ring AWAY, AUTO, MANUAL shifted to put the current mode in the middle.
        if(mode==MODE_AUTO) {
            farModeText = mAwayString;
            currentModeText = mAutoString;
            nearModeText = mManualString;
        }
        else if(mode==MODE_MANUAL) {
            nearModeText = mAwayString;
            currentModeText = mManualString;
            farModeText = mAutoString;
        }
        else  {
            currentModeText = mAwayString;
            nearModeText = mAutoString;
            farModeText = mManualString;
        }



        // Same for the scheduler ring: the previous scheduler sits left and the next one right,
        // wrapping between 4 and 1; an unknown code leaves all three labels empty.
        if(scheduler==SCHEDULER1) {
            currentSchedulerText = mScheduler1string;
            nearSchedulerText = mScheduler2string;
            farSchedulerText = mScheduler4string;
        }
        else if(scheduler==SCHEDULER2) {
            currentSchedulerText = mScheduler2string;
            nearSchedulerText = mScheduler3string;
            farSchedulerText = mScheduler1string;
        }
        else if(scheduler==SCHEDULER3) {
            currentSchedulerText = mScheduler3string;
            nearSchedulerText = mScheduler4string;
            farSchedulerText = mScheduler2string;
        }
        else if(scheduler==SCHEDULER4) {
            currentSchedulerText = mScheduler4string;
            nearSchedulerText = mScheduler1string;
            farSchedulerText = mScheduler3string;
        }

        // Scheduler labels use 12% of the height and the fading alpha; the alpha goes back to 255
        // before the mode labels are drawn.
        textSchedulerPaint.setTextSize(ph(12));
        textSchedulerPaint.setAlpha((int)schedulerOpacity);

        // Each label is cut with an ellipsis to the label width minus 10 px so neighbours do not
        // overlap.
        CharSequence farSchedulerOvalText = TextUtils.ellipsize(farSchedulerText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        // Labels sit at ww/2 - schedulerPositionX plus 0, 1 or 2 spacings. With ww 500 the spacing
        // is 427.15 px, so at rest the current label lands at 250, the centre, and the others at
        // -177.15 and 677.15, outside the frame.
        temp.drawText(farSchedulerOvalText, 0, farSchedulerOvalText.length(), ww / 2 - schedulerPositionX , ph(20.54f), textSchedulerPaint);

        CharSequence currentSchedulerOvalText = TextUtils.ellipsize(currentSchedulerText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        temp.drawText(currentSchedulerOvalText, 0, currentSchedulerOvalText.length(), ww / 2 - schedulerPositionX + pw(85.43f), ph(20.54f), textSchedulerPaint);

        CharSequence nearSchedulerOvalText = TextUtils.ellipsize(nearSchedulerText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        temp.drawText(nearSchedulerOvalText, 0, nearSchedulerOvalText.length(), ww / 2 - schedulerPositionX + pw(85.43f) * 2, ph(20.54f), textSchedulerPaint);


        // Mode labels are larger, 14% of the height, always opaque, and spaced pw(80.43), the same
        // spacing modeStopScrollX and modeSelected divide by.
        textSchedulerPaint.setTextSize(ph(14));
        textSchedulerPaint.setAlpha(255);

        CharSequence farModeOvalText = TextUtils.ellipsize(farModeText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        temp.drawText(farModeOvalText, 0, farModeOvalText.length(), ww/2-modePositionX, ph(92.39f), textSchedulerPaint);

        CharSequence currentModeOvalText = TextUtils.ellipsize(currentModeText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        temp.drawText(currentModeOvalText, 0, currentModeOvalText.length(), ww/2-modePositionX+pw(80.43f), ph(92.39f), textSchedulerPaint);

        CharSequence nearModeOvalText = TextUtils.ellipsize(nearModeText, textSchedulerPaint, pw(76.43f)-10, TextUtils.TruncateAt.END);

        temp.drawText(nearModeOvalText, 0, nearModeOvalText.length(), ww/2-modePositionX+pw(80.43f)*2, ph(92.39f), textSchedulerPaint);


        // Copies the label layer before the view canvas is clipped; the labels were already
        // clipped on the offscreen canvas.
        canvas.drawBitmap(bitmap,0,0,null);





        // From here on, grid lines, icons and readings are clipped to the rounded frame.
        canvas.clipPath(clipPath);


        // Horizontal lines at 26.07% and 73.75% of the height mark off the scheduler and mode
        // strips, and the vertical line at 63.21% of the width separates the temperature from the
        // icon column.
        canvas.drawLine(pw(8.04f),ph(26.07f),ww-pw(8.04f),ph(26.07f),mLinePaint);
        canvas.drawLine(pw(63.21f),ph(26.07f),pw(63.21f),ph(73.75f),mLinePaint);
        canvas.drawLine(pw(8.04f),ph(73.75f),ww-pw(8.04f),ph(73.75f),mLinePaint);


        // Drop icon beside the humidity reading, a square of 10% of the width and height.
        dropIcon.setBounds((int)pw(66.07f), (int)ph(54.82f), (int)pw(66.07f+10), (int)ph(54.82f+10));
        dropIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        dropIcon.draw(canvas);

        // The leaf is bright only when eco is on and the mode is not AWAY, and dim otherwise;
        // season 1 then overrides this to fully invisible.
        if(eco==ECO_ON && mode!=MODE_AWAY) {
            leafIcon.setAlpha(255);
        }
        else {
            leafIcon.setAlpha(75);
        }
        if(season==1) {
            leafIcon.setAlpha(0);
        }
        leafIcon.setBounds((int) pw(66.07f), (int) ph(35.36f), (int) pw(66.07f + 12.86f), (int) ph(35.36f + 12.86f));
        leafIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        leafIcon.draw(canvas);

        // Flame for season 0, snowflake for any other season, in the same square; DOUT_ON draws it
        // bright, anything else dim.
        if(season==0) {
            flameIcon.setBounds((int) pw(82.93f), (int) ph(35.36f), (int) pw(82.93f + 12.86f), (int) ph(35.36f + 12.86f));
            flameIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            if (dout==DOUT_ON) {
                flameIcon.setAlpha(255);
            } else {
                flameIcon.setAlpha(75);
            }
            flameIcon.draw(canvas);
        }
        else {
            snowflakeIcon.setBounds((int) pw(82.93f), (int) ph(35.36f), (int) pw(82.93f + 12.86f), (int) ph(35.36f + 12.86f));
            snowflakeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            if (dout==DOUT_ON) {
                snowflakeIcon.setAlpha(255);
            } else {
                snowflakeIcon.setAlpha(75);
            }
            snowflakeIcon.draw(canvas);
        }


        // Temperature at 26% of the height, ending at 58.39% of the width, just left of the
        // vertical divider.
        textMeasuresPaint.setTextSize(ph(26));
        canvas.drawText(temperatureToString(temperature),pw(58.39f),ph(61.54f),textMeasuresPaint);


        textMeasuresPaint.setTextSize(ph(10));
        // Humidity as an integer percentage, ending at 97% of the width.
        canvas.drawText(String.valueOf(humidity)+"%",pw(97.0f),ph(64.29f),textMeasuresPaint);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure fills in the size from the specs; the rest shrinks it to a square from
        // the smaller content size plus padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // For example, measured 400 by 300 with no padding: inner width 400 exceeds inner height
        // 300, so width becomes 300 and the result is 300 by 300.
        if (innerWidth > innerHeight)
            width = innerHeight + getPaddingLeft() + getPaddingRight();
        else
            height = innerWidth + getPaddingTop() + getPaddingBottom();
        // If the adjusted height is still below the width, the height wins; the one value is then
        // used for both sides.
        if (height < width)
            width = height;

        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored first because every pw and ph call below depends on it.
        ww = w;
        hh = h;

        // Puts both carousels back at their resting offset of one spacing so the current labels
        // are centred at the new size.
        modePositionX = pw(80.43f);
        schedulerPositionX = pw(85.43f);

        // Each area is built from four corner points: the mode strip spans 74.29% to 99.11% of the
        // height, the temperature area is the block left of the divider between the two lines, and
        // the eco area is the upper-left cell of the icon column around the leaf.
        modeArea = new Area(new Point(pw(23.21f), ph(74.29f)), new Point(pw(23.21f), ph(99.11f)), new Point(pw(91.07f), ph(99.11f)), new Point(pw(91.11f), ph(74.29f)));
        schedulerArea = new Area(new Point(pw(8.04f), ph(0.89f)), new Point(pw(8.04f), ph(25.89f)), new Point(pw(90.18f), ph(25.89f)), new Point(pw(90.18f), ph(8.04f)));
        tempArea = new Area(new Point(pw(1.25f), ph(26.25f)), new Point(pw(1.25f), ph(73.75f)), new Point(pw(63.21f), ph(73.75f)), new Point(pw(63.21f), ph(26.25f)));
        ecoArea = new Area(new Point(pw(63.93f), ph(26.25f)), new Point(pw(63.93f), ph(50f)), new Point(pw(81.95f), ph(50f)), new Point(pw(81.95f), ph(26.25f)));

        // A new transparent label bitmap matching the new size, with its own canvas; both are
        // replaced together because temp draws into bitmap.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        temp = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result is true when one of mListener's callbacks consumed the event.
        boolean result = mDetector.onTouchEvent(event);
        if (!result) {
            // A release the detector did not consume ends a drag; if the last gesture was a
            // scroll, the carousel it started in is snapped to a slot.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                if(!isSingleTap){
                    if(areaTap==TAP_MODE) {
                        modeStopScrollX();
                    }
                    else if(areaTap==TAP_SCHEDULER) {
                        schedulerStopScrollX();
                    }
                }
                // The up event counts as handled whether or not a snap happened.
                result = true;
            }
        }
        return result;
    }

    private float dp(float dp) {
        return dp * density;
    }

    private float sp(float sp) {
        return sp * scaledDensity;
    }

    /**
     * Percent of the view height in pixels: with hh 500, ph(26) is 130 px.
     */
    private float ph(float percH) {
        return (hh / 100) * percH;
    }

    /**
     * Percent of the view width in pixels: with ww 500, pw(80.43) is 402.15 px, the mode label
     * spacing.
     */
    private float pw(float percW) {
        return (ww / 100) * percW;
    }

    /**
     * Turns gestures into carousel drags, carousel taps and taps on the temperature and eco areas,
     * reading and writing the enclosing view's state.
     */
    class mListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true for down makes onTouchEvent claim the gesture, so the view keeps
            // receiving the moves and the release.
            return true;
        }


        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


            // Hit tests use e1, where the gesture started, so a drag stays bound to the carousel
            // it began in even after the finger leaves that strip.
            p.x  = e1.getX();
            p.y = e1.getY();

            isSingleTap=false;

            // distanceX is the previous x minus the current x, so dragging left raises the offset
            // and slides the labels left, bringing the right-hand label toward the centre.
            if(modeArea.pointIsInside(p)) {
                areaTap=TAP_MODE;
                modeScrollX(distanceX);
                return true;
            }
            else if(schedulerArea.pointIsInside(p) && mode==MODE_AUTO) {
                areaTap=TAP_SCHEDULER;
                schedulerScrollX(distanceX);
                return true;
            }


            // A scroll outside both carousels is not consumed and clears areaTap, so the release
            // snaps nothing.
            areaTap=TAP_NONE;
            return false;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            isSingleTap = true;

            p.x  = event.getX();
            p.y = event.getY();

            if(modeArea.pointIsInside(p)) {
                // A tap animates the offset by one spacing, from rest to twice the spacing, so
                // modeSelected takes the right-hand label: AUTO becomes MANUAL, MANUAL becomes
                // AWAY, AWAY becomes AUTO.
                modeTap(pw(80.43f));
            }
            else if(schedulerArea.pointIsInside(p) && mode==MODE_AUTO) {
                if(mode!=MODE_MANUAL) {
                    // A tap moves to the next scheduler in the ring, 4 wrapping to 1.
                    schedulerTap(pw(85.43f));
                }
            }
            else if(tempArea.pointIsInside(p) && mode!=MODE_AWAY) {
                // Temperature taps are reported only outside AWAY mode; the view's own state stays
                // the same.
                vibrate();
                if(mTherMonitorListener!=null)mTherMonitorListener.onTempTapped();
            }
            else if(ecoArea.pointIsInside(p) && mode!=MODE_AWAY && season!=1) {
                // Flips eco locally, redraws the leaf and reports the new value; ignored in AWAY
                // mode and in season 1, where the leaf is dim or hidden.
                if(eco==ECO_ON) eco=ECO_OFF;
                else eco=ECO_ON;
                vibrate();
                clearTempCanvas();
                invalidate();
                if(mTherMonitorListener!=null)mTherMonitorListener.onEcoChanged(eco);
            }

            return true;
        }

    }

    /**
     * Gives the integer part, a dot and one letter for the first decimal digit: '1' to '9' become
     * B to J, and '0' or anything else becomes A. For example 21.2 gives "21.C" and 18.0 gives
     * "18.A"; later digits are dropped, not rounded.
     */
    private String temperatureToString(float temperature) {
        String s;
        // Splits the float's decimal string at the dot; this local temp array shadows the temp
        // canvas field.
        String[] temp = (String.valueOf(temperature)).split("\\.");
        s = "" + temp[0];
        if(temp.length>1) {
            switch (temp[1].charAt(0)) {
                case '1':
                    s=s+"."+"B";
                    break;
                case '2':
                    s=s+"."+"C";
                    break;
                case '3':
                    s=s+"."+"D";
                    break;
                case '4':
                    s=s+"."+"E";
                    break;
                case '5':
                    s=s+"."+"F";
                    break;
                case '6':
                    s=s+"."+"G";
                    break;
                case '7':
                    s=s+"."+"H";
                    break;
                case '8':
                    s=s+"."+"I";
                    break;
                case '9':
                    s=s+"."+"J";
                    break;
                default:
                    s=s+"."+"A";
                    break;
            }
        }
        return s;
    }

    /**
     * Adds one step to the mode offset and redraws; the animators pass an absolute offset by first
     * resetting modePositionX to their start value.
     */
    private void modeScrollX(float distanceX) {
        modePositionX = modePositionX+distanceX;
        clearTempCanvas();
        invalidate();
    }

    private void schedulerScrollX(float distanceX) {
        schedulerPositionX = schedulerPositionX+distanceX;
        clearTempCanvas();
        invalidate();
    }

    /**
     * Snaps the mode offset to the nearest multiple of the spacing within 0 to two spacings,
     * animates there over 400 ms, then lets modeSelected read the slot; an offset already on a
     * multiple is selected at once.
     */
    private void modeStopScrollX() {
        float delta;

        if(modePositionX%pw(80.43f)!=0) {
            // With ww 500 the spacing s is 402.15: an offset of 620 leaves 217.85, more than s/2,
            // so delta is 184.3 and the target 804.3, the right slot; an offset of 600 leaves
            // 197.85, so delta is -197.85, back to rest.
            if(modePositionX%pw(80.43f)>pw(80.43f)/2) {
                delta = (pw(80.43f)-modePositionX%pw(80.43f));
            }
            else {
                // This is (-offset) % s, which in Java equals minus the remainder, so it moves
                // down to the lower multiple; for a negative offset it moves up toward zero.
                delta = (-modePositionX%pw(80.43f));
            }

            // Drags past either end are pulled back to 0 or two spacings, the only slots beside
            // the current label.
            if(modePositionX+delta<0) {
                delta=-modePositionX;
            }
            else if(modePositionX+delta>pw(80.43f)*2) {
                delta=pw(80.43f)*2-modePositionX;
            }

        }
        else {
            modeSelected();
            return;
        }

        // Captured so each frame sets the offset to start plus delta times the animated fraction
        // instead of adding to the previous frame.
        final float startPosition = modePositionX;
        final float finalDelta = delta;

        ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                modeSelected();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                modePositionX = startPosition;
                modeScrollX(finalDelta * f);
            }
        });
        animator.start();
    }

    /**
     * Turns the slot the offset rests in into a new mode, fades the scheduler labels when entering
     * or leaving AUTO, recentres the carousel and reports the mode.
     */
    private void modeSelected() {


        // Truncating division: 0 means the left label was centred, 2 the right one, and 1 (back at
        // rest) keeps the mode.
        int area = (int)(modePositionX/pw(80.43f));

            // From AUTO both neighbours, AWAY and MANUAL, leave AUTO, so the scheduler labels fade
            // from 255 to 0 over 400 ms.
            if(mode==MODE_AUTO) {
                if(area==0) {
                    mode=MODE_AWAY;
                }
                else if(area==2) {
                    mode=MODE_MANUAL;
                }

                if((area==0 || area==2)) {
                    ValueAnimator animator1 = ValueAnimator.ofInt(255, 0);
                    animator1.setDuration(400);
                    animator1.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            schedulerOpacity = (int) animation.getAnimatedValue();
                            clearTempCanvas();
                            invalidate();
                        }
                    });

                    // Skipped when already transparent, because the fade starts at 255 and would
                    // briefly show the labels again.
                    if (schedulerOpacity>0) animator1.start();
                }
            }
            else if(mode==MODE_MANUAL) {
                // From MANUAL the left label is AUTO, so the labels fade in; the right label is
                // AWAY, so they fade out if still visible.
                if(area==0) {
                    mode=MODE_AUTO;

                }
                else if(area==2) {
                    mode=MODE_AWAY;
                }

                if((area==0 || area==2)) {
                    if (area == 0) {
                        ValueAnimator animator1 = ValueAnimator.ofInt(0, 255);
                        animator1.setDuration(400);
                        animator1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                schedulerOpacity = (int) animation.getAnimatedValue();
                                clearTempCanvas();
                                invalidate();
                            }
                        });
                        // Started only when not yet opaque, because this fade starts at 0 and
                        // would briefly hide visible labels.
                        if (schedulerOpacity < 255) animator1.start();
                    } else {
                        ValueAnimator animator1 = ValueAnimator.ofInt(255, 0);
                        animator1.setDuration(400);
                        animator1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                schedulerOpacity = (int) animation.getAnimatedValue();
                                clearTempCanvas();
                                invalidate();
                            }
                        });

                        if (schedulerOpacity > 0) animator1.start();
                    }
                }
            }
            else {
                // From AWAY the left label is MANUAL and the labels fade out, the right label is
                // AUTO and they fade in; each fade runs only if the alpha is not already at its
                // end value.
                if(area==0) {
                    mode=MODE_MANUAL;

                }
                else if(area==2) {
                    mode=MODE_AUTO;
                }


                if((area==0 || area==2) && mode!=MODE_AWAY) {

                    ValueAnimator animator1;

                    if (area == 0) {
                        animator1 = ValueAnimator.ofInt(255, 0);
                    } else {
                        animator1 = ValueAnimator.ofInt(0, 255);
                    }

                    animator1.setDuration(400);
                    animator1.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            schedulerOpacity = (int) animation.getAnimatedValue();
                            clearTempCanvas();
                            invalidate();
                        }
                    });

                    if (area == 0) {
                        if (schedulerOpacity > 0) animator1.start();
                    } else {
                        if (schedulerOpacity < 255) animator1.start();
                    }
                }
            }



        // Whatever was chosen, the offset returns to rest so the new current mode is centred with
        // its neighbours reassigned.
        modePositionX = pw(80.43f);

        clearTempCanvas();
        invalidate();

        // Reported even when the slot was 1 and the mode stayed the same.
        if(mTherMonitorListener!=null)mTherMonitorListener.onModeChanged(mode);
    }


    /**
     * Same snapping as modeStopScrollX using the scheduler spacing pw(85.43), 427.15 px at a width
     * of 500, followed by schedulerSelected.
     */
    private void schedulerStopScrollX() {
        float delta;

        if(schedulerPositionX%pw(85.43f)!=0) {
            if(schedulerPositionX%pw(85.43f)>pw(85.43f)/2) {
                delta = (pw(85.43f)-schedulerPositionX%pw(85.43f));
            }
            else {
                delta = (-schedulerPositionX%pw(85.43f));
            }

            if(schedulerPositionX+delta<0) {
                delta=-schedulerPositionX;
            }
            else if(schedulerPositionX+delta>pw(85.43f)*2) {
                delta=pw(85.43f)*2-schedulerPositionX;
            }
        }
        else {
            schedulerSelected();
            return;
        }

        final float startPosition = schedulerPositionX;
        final float finalDelta = delta;

        ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                schedulerSelected();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                schedulerPositionX = startPosition;
                schedulerScrollX(finalDelta * f);
            }
        });
        animator.start();
    }

    private void schedulerSelected() {

        // Slot 0 moves to the previous scheduler in the ring and slot 2 to the next; slot 1 keeps
        // the current one.
        int area = (int)(schedulerPositionX/pw(85.43f));

        if(scheduler==SCHEDULER1) {
            if(area==0) {
                scheduler=SCHEDULER4;
            }
            else if(area==2) {
                scheduler=SCHEDULER2;
            }
        }
        else if(scheduler==SCHEDULER2) {
            if(area==0) {
                scheduler=SCHEDULER1;
            }
            else if(area==2) {
                scheduler=SCHEDULER3;
            }
        }
        else if(scheduler==SCHEDULER3) {
            if(area==0) {
                scheduler=SCHEDULER2;
            }
            else if(area==2) {
                scheduler=SCHEDULER4;
            }
        }
        else {
            if(area==0) {
                scheduler=SCHEDULER3;
            }
            else if(area==2) {
                scheduler=SCHEDULER1;
            }
        }

        // Recentres the carousel; the scheduler is reported even when it did not change.
        schedulerPositionX = pw(85.43f);

        clearTempCanvas();
        invalidate();

        if(mTherMonitorListener!=null)mTherMonitorListener.onSchedulerChanged(scheduler);

    }

    /**
     * Vibrates, then animates the mode offset by delta over 200 ms and selects; called with one
     * spacing so the right-hand label wins.
     */
    private void modeTap(final float delta) {
        vibrate();

        final float startPosition = modePositionX;

        ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                modeSelected();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                modePositionX = startPosition;
                modeScrollX(delta * f);
            }
        });
        animator.start();
    }

    /**
     * Scheduler counterpart of modeTap; with one spacing as delta it advances to the next
     * scheduler.
     */
    private void schedulerTap(final float delta) {
        vibrate();

        final float startPosition = schedulerPositionX;



        ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                schedulerSelected();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                schedulerPositionX = startPosition;
                schedulerScrollX(delta * f);
            }
        });
        animator.start();
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for 25 milliseconds
        v.vibrate(25);
    }

    /**
     * Pushes a full state from outside and redraws without calling the listener; the scheduler
     * alpha jumps without a fade, to 0 for MANUAL or AWAY and to 255 for any other mode.
     */
    public void setMeasurements(float temp, int hum, int ecoMode, int elevationMode, int elevationScheduler, int _dout, int _season) {
        temperature = temp;
        humidity = hum;
        eco = ecoMode;
        mode = elevationMode;
        schedulerOpacity = 0;
        if(mode!=MODE_MANUAL && mode!=MODE_AWAY) schedulerOpacity = 255;
        scheduler = elevationScheduler;
        dout = _dout;

        season = _season;

        clearTempCanvas();
        invalidate();
    }

    /**
     * Erases the label bitmap so the next onDraw starts from transparent pixels; it does nothing
     * before the view has a width, and rebuilds the bitmap and canvas if either is missing.
     */
    private void clearTempCanvas() {
        if(getWidth()> 0)  {
            if(bitmap==null || temp==null) {
                if(bitmap!=null) bitmap.recycle();
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.TRANSPARENT);
                temp = new Canvas(bitmap);
            }
            // CLEAR writes transparent pixels whatever colour is given, wiping every label drawn
            // so far.
            temp.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Renames a scheduler label and redraws; the scheduler code itself stays the same.
     */
    public void setScheduler1Name(String name) {
        mScheduler1string = name;
        clearTempCanvas();
        invalidate();
    }

    public void setScheduler2Name(String name) {
        mScheduler2string = name;
        clearTempCanvas();
        invalidate();
    }

    public void setScheduler3Name(String name) {
        mScheduler3string = name;
        clearTempCanvas();
        invalidate();
    }

    public void setScheduler4Name(String name) {
        mScheduler4string = name;
        clearTempCanvas();
        invalidate();
    }

}
