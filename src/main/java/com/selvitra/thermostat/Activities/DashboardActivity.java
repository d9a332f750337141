/*
 * Runs the dashboard for one thermostat, chosen by the "ID" intent extra. A drag or fling on the
 * layouts container slides the top layout away and reveals a comfort-index panel. The therMonitor
 * and temperature selector send mode, eco, scheduler and temperature changes through
 * servicesManager. Touches go through a GestureDetector; scrollY, the fling handlers and
 * stopScrollY share totalDistanceY and bgOpacity so the layouts, the swipe hint and the blurred
 * background move together, and reaching the top opens the comfort index. Mode, eco and scheduler
 * changes are debounced by delayed runnables, and the onSetting flag keeps measurement updates
 * from overwriting the controls until a set or not-set callback clears it.
 */
package com.selvitra.thermostat.Activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.BaseActivities.BaseBottomTabActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Comfort;
import com.selvitra.thermostat.elements.ComfortIndex;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.TemperatureSelector;
import com.selvitra.thermostat.elements.TemperatureSelectorListener;
import com.selvitra.thermostat.elements.TherMonitor;
import com.selvitra.thermostat.elements.TherMonitorListener;

import java.util.List;

public class DashboardActivity extends BaseBottomTabActivity {
    /**
     * Semi-transparent ARGB backgrounds for the notification bar, all with the alpha byte 0x5A.
     * The first is shown while a change is pending, with no timeout. The other two show the
     * confirmed and rejected results for 2000 ms.
     */
    private final int NOTIFICATION_COLOR_SETTING = 0x5A000000;
    private final int NOTIFICATION_COLOR_SET = 0x5A1DEF1A;
    private final int NOTIFICATION_COLOR_NOT_SET = 0x5AED1A1A;

    /**
     * Device id from the "ID" extra, with 0 counting as missing. onServiceConnected uses it to
     * look up device in servicesManager.
     */
    private int id = 0;

    /**
     * Set in onResume. updateTherMonitor pushes measurements to the widgets only while this is
     * true.
     */
    private boolean isVisible = false;

    /**
     * Debounce delays in milliseconds. A mode, eco or scheduler change is sent only after this
     * long passes without a further change of the same kind.
     */
    private static final int setModeTimeout = 500;
    private static final int setEcoTimeout = 500;
    private static final int setSchedulerTimeout = 500;

    //-------------------------------------------------------------
    // SCROLLER
    //-------------------------------------------------------------
    private int SWIPE_MIN_DISTANCE;
    /**
     * Fling thresholds, filled in onCreate. For onFling to animate, the pointer must travel more
     * than SWIPE_MIN_DISTANCE pixels vertically and move faster than SWIPE_THRESHOLD_VELOCITY
     * pixels per second.
     */
    private int SWIPE_THRESHOLD_VELOCITY;
    /**
     * Current vertical offset shared by both layouts. It runs from minDistanceY (0, resting) down
     * to the negative maxDistanceY (fully slid up).
     */
    float totalDistanceY = 0;
    float minDistanceY = 0;
    /**
     * Set by the layout listener in onCreate to minus the measured topLayout height, so the top
     * layout slides exactly out of view.
     */
    float maxDistanceY;
    GestureDetector mDetector;
    Drawable blurredBackground;
    /**
     * Alpha of blurredBackground, from 0 to 0xFF. It is kept so that animations can start from the
     * value currently shown.
     */
    int bgOpacity = 0;

    /**
     * Turns drags and flings on layoutsContainer into panel movement. The scroll and fling
     * handlers do nothing while the temperature selector is slid up, which leaves that gesture to
     * the selector.
     */
    class mListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down makes GestureDetector keep delivering the scroll and fling
            // events of the same gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (temperatureSelector.isSlidedUP()) return true;
            // distanceY is the previous Y minus the current Y. Dragging upward therefore gives a
            // positive value, which scrollY subtracts, and the layouts move up.
            scrollY(distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (temperatureSelector.isSlidedUP()) return true;

            // Up fling: the start point is more than SWIPE_MIN_DISTANCE below the end point and
            // the motion is fast enough. A motion below either threshold falls through to return
            // false, and the touch listener then calls stopScrollY.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                // up
                long time = Math.abs((long)(1000000 / velocityY));
                ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
                // The duration computed above shrinks as speed grows: 2000 px/s gives 1000000 /
                // 2000 = 500 ms, and 4000 px/s gives 250 ms. The velocity check keeps the divisor
                // above 1600 in magnitude, so the duration is at most 625 ms.
                animator.setDuration(time);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        float percentage = (float) (valueAnimator.getAnimatedValue());
                        // Linear blend from the offset where the finger left toward maxDistanceY.
                        // At 50 percent, with totalDistanceY -100 and maxDistanceY -800, the
                        // layouts sit at -450.
                        float position = (float) (totalDistanceY + ((maxDistanceY - totalDistanceY) / 100 * percentage));
                        topLayout.setTranslationY(position);
                        bottomLayout.setTranslationY(position);

                        float alpha = swipeUpText.getAlpha();
                        // Each frame scales the current alpha by the remaining fraction. The hint
                        // therefore compounds toward zero and is exactly 0 at 100 percent.
                        swipeUpText.setAlpha(alpha / 100 * (100 - percentage));

                        // The background alpha rises from the stored bgOpacity to 255 in step with
                        // the layouts. bgOpacity itself stays unchanged until the end callback.
                        float diffOpacity = (255.F - bgOpacity) / 100 * percentage;
                        blurredBackground.setAlpha((int) (bgOpacity + diffOpacity));
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) { }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The final state is committed only at the end, because the per-frame
                        // formula reads totalDistanceY and bgOpacity as its fixed starting point.
                        totalDistanceY = maxDistanceY;
                        bgOpacity = 0xFF;
                        openComfortIndex();
                    }
                    @Override public void onAnimationCancel(Animator animator) { }
                    @Override public void onAnimationRepeat(Animator animator) { }
                });
                animator.start();

                return true;

            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                // down
                BounceInterpolator interpolator = new BounceInterpolator();
                // Same speed-based duration as the upward case; for example -3200 px/s gives 312
                // ms after taking the absolute value.
                long time = Math.abs((long) (1000000 / velocityY));

                topLayout.animate().translationY(minDistanceY).setDuration(time).setInterpolator(interpolator).start();
                bottomLayout.animate().translationY(minDistanceY).setDuration(time).setInterpolator(interpolator).start();
                swipeUpText.animate().alpha(1.F).setDuration(time).setInterpolator(interpolator).start();

                // Stored at once, before the animation runs, so a new drag continues from the
                // resting position.
                totalDistanceY = minDistanceY;

                // Fades the background from its current alpha to 0 over a fixed 250 ms, whatever
                // the fling speed. setTarget repeats the target already passed to
                // ofPropertyValuesHolder.
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(blurredBackground, PropertyValuesHolder.ofInt("alpha", bgOpacity, 0x00));
                animator.setTarget(blurredBackground);
                animator.setDuration(250);
                animator.start();
                bgOpacity = 0;

                // Resets the comfort widgets so that the count-up runs again on the next opening.
                closeComfortIndex();

                return true;
            }
            return false;
        }
    }

    /**
     * Moves both layouts by one drag step and clamps the offset between maxDistanceY and 0. It
     * then derives the swipe hint alpha and the background opacity from how far the panel has
     * travelled.
     */
    protected void scrollY(float deltaY) {
        totalDistanceY -= deltaY;

        if (totalDistanceY > minDistanceY) totalDistanceY = minDistanceY;
        else if (totalDistanceY < maxDistanceY) totalDistanceY = maxDistanceY;

        // The hint alpha reaches 0 halfway up. With maxDistanceY -800 and totalDistanceY -200,
        // alpha is 1 - 0.25*2 = 0.5; at -400 it is 0, and further up it turns negative.
        float alpha = 1 - (totalDistanceY / maxDistanceY) * 2;

        topLayout.setTranslationY(totalDistanceY);
        bottomLayout.setTranslationY(totalDistanceY);
        swipeUpText.setAlpha(alpha);
        // Opacity is the complement of the hint alpha, clamped to 0..0xFF. Alpha 0.5 gives 127,
        // and any negative alpha past halfway gives more than 255, which is cut to 255.
        bgOpacity = (int) ((1-alpha) * 0xFF);
        if (bgOpacity < 0x00) bgOpacity = 0x00;
        else if (bgOpacity > 0xFF) bgOpacity = 0xFF;
        blurredBackground.setAlpha(bgOpacity);
    }

    //-------------------------------------------------------------
    // WIDGETS
    //-------------------------------------------------------------
    TemperatureSelector temperatureSelector;
    TherMonitor therMonitor;

    FrameLayout layoutsContainer;
    RelativeLayout topLayout;
    LinearLayout bottomLayout;
    TextView swipeUpText;
    /**
     * Hides the notification after a delay. showNotification removes any pending run first, so an
     * older timer cannot hide a newer message.
     */
    private Handler notificationHandler = new Handler(Looper.getMainLooper());
    private Runnable notificationRunnable = new Runnable() { @Override public void run() { hideNotification(); } };
    RelativeLayout notification;
    TextView notificationText;

    //-------------------------------------------------------------
    // APP
    //-------------------------------------------------------------

    private boolean onSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is inherited and is assigned before any logging in this method.
        TAG = "DashboardActivity";

        // check device id
        id = getIntent().getIntExtra("ID", 0);
        if (id == 0) {
            Log.e(TAG, "onCreate() - ID == 0");
            // finish() only schedules closing, so the rest of onCreate still runs and builds the
            // views.
            finish();
        }

        //-------------------------------------------------------------
        // INIT VARIABLES
        //-------------------------------------------------------------

        SWIPE_MIN_DISTANCE = (int) dp(120);
        // SWIPE_MIN_DISTANCE above is 120 dp in pixels, for example 240 px at density 2.0. The
        // velocity threshold is already in pixels per second, the unit GestureDetector reports.
        SWIPE_THRESHOLD_VELOCITY = 1600;

        setContentLayoutToBottomViewActivity(R.layout.activity_dashboard);
        setWeatherBackground(false);
        setTabSelected(2);
        setMenuLayout(R.menu.dashboard_menu);

        //-------------------------------------------------------------
        // INIT WIDGETS
        //-------------------------------------------------------------

        temperatureSelector = findViewById(R.id.temperature_selector);
        temperatureSelector.setTemperatureSelectorListener(new TemperatureSelectorListener() {
            @Override
            public void onTemperatureSelected(float temp) {
                // Marks a change as in flight until a set or not-set callback clears it. This
                // keeps incoming measurements from moving the selector away from the value just
                // chosen, and it makes onModeChanged and onSchedulerChanged resend even an
                // unchanged value.
                onSetting = true;
                servicesManager.setTemperature(device, temp);
            }

            // Fades the swipe hint out as the selector opens and back in as it closes, since the
            // panel cannot be dragged while the selector is up.
            @Override public void onWillSlideUp() { swipeUpText.animate().alpha(0.F).setDuration(600).start(); }
            @Override public void onWillSlideDown() { swipeUpText.animate().alpha(1.F).setDuration(600).start(); }
            @Override public void onSlidedUp() { }
            @Override public void onSlidedDown() { }
        });
        therMonitor = findViewById(R.id.thermonitor); therMonitor.setTherMonitorListener(new mThermonitorListener());
        layoutsContainer = findViewById(R.id.layouts_container);
        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        swipeUpText = findViewById(R.id.swipe_up_text);
        notification = findViewById(R.id.notification);
        notificationText = findViewById(R.id.notification_text);

        // Starts the notification pushed down by its own height, so it is hidden. showNotification
        // animates it to 0 and hideNotification animates it back.
        notification.setTranslationY(notification.getLayoutParams().height);

        // Runs after the first layout pass, when topLayout has a measured height. The listener
        // removes itself so later layouts do not repeat the work.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int topLayoutHeight = topLayout.getMeasuredHeight();

                ViewTreeObserver obs = topLayout.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);

                // imposto la bottomLayout nella posizione inferiore
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
                // Places bottomLayout directly below topLayout with the same height. Translating
                // both by -height then swaps which one fills the container.
                params.setMargins(0, topLayoutHeight, 0, 0);
                params.height = topLayoutHeight;

                bottomLayout.setLayoutParams(params);

                maxDistanceY = -(topLayout.getMeasuredHeight());
            }
        });

        //-------------------------------------------------------------

        mDetector = new GestureDetector(DashboardActivity.this, new mListener());

        // The detector sees every touch on the container, and the listener adds handling for a
        // release the detector leaves unconsumed.
        layoutsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = mDetector.onTouchEvent(event);

                // A release the detector did not consume, such as a slow drag or a fling under the
                // thresholds, snaps the panel to the nearer end through stopScrollY. The selector
                // check leaves the selector's own gestures alone.
                if (!result && !temperatureSelector.isSlidedUP() && event.getAction() == MotionEvent.ACTION_UP) {
                    stopScrollY();
                    result = true;
                }

                return result;
            }
        });

        // If the background cannot be built, blurredBackground falls back to a transparent
        // drawable, because scrolling code later calls setAlpha on it.
        try {
            blurredBackground = getWeatherBackground(true);
            blurredBackground.setAlpha(bgOpacity);
            setCoordinatorLayoutBackground(blurredBackground);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            blurredBackground = new ColorDrawable(0x00000000);
        }

        // Comfort index views. closeComfortIndex at the end of onCreate sets them to zero before
        // they are first shown.
        comfortTempBar = findViewById(R.id.progress_bar_temp);
        comfortHumBar = findViewById(R.id.progress_bar_hum);
        comfortTempBar.setIndeterminate(false);
        comfortHumBar.setIndeterminate(false);
        comfortResultText = findViewById(R.id.comfort_result_text);
        comfortTipText = findViewById(R.id.comfort_tip_text);
        comfortDivider = findViewById(R.id.comfort_divider);
        comfortIndex = findViewById(R.id.comfort_index);
        // Fires when the comfort gauge finishes animating. It picks a verdict and a tip from
        // comfort, types the verdict out letter by letter, then fades in the divider and the tip.
        comfortIndex.setComfortIndexListener(new ComfortIndex.ComfortIndexListener() {
            @Override
            public void onAnimationEnd() {
                // Clears the verdict and makes it visible before typing. The ranges below are
                // tested in order, so a temperature on a shared boundary takes the earlier case;
                // for example, exactly goodUpperTempLimit counts as GOOD unless it is already
                // OPTIMAL. If no case matches, the strings from the previous run stay.
                comfortResultText.setText("");
                comfortResultText.setAlpha(1);

                // UPDATE THE UI DATA

                if (comfort.t_ambient >= comfort.lowerTempLimit && comfort.t_ambient <= comfort.upperTempLimit) {
                    // OPTIMAL
                    comfortResultString = getString(R.string.comfort_result_optimal);
                    comfortTipString = getString(R.string.comfort_tip_optimal);
                } else if (comfort.t_ambient >= comfort.goodLowerTempLimit && comfort.t_ambient <= comfort.goodUpperTempLimit) {
                    // GOOD
                    comfortResultString = getString(R.string.comfort_result_good);
                    // The tip strings take a temperature as a format argument: the ideal
                    // temperature here, and the nearest good limit in the cases below.
                    comfortTipString = getString(R.string.comfort_tip_good, comfort.idealTemperature);
                } else if (comfort.t_ambient >= comfort.goodUpperTempLimit && comfort.t_ambient <= comfort.outsideUpperTempLimit) {
                    // OUTSIDE UPPER
                    comfortResultString = getString(R.string.comfort_result_outside);
                    comfortTipString = getString(R.string.comfort_tip_outside_upper, comfort.goodUpperTempLimit);
                } else if (comfort.t_ambient >= comfort.outsideUpperTempLimit) {
                    // FAR UPPER
                    comfortResultString = getString(R.string.comfort_result_far);
                    comfortTipString = getString(R.string.comfort_tip_outside_upper, comfort.goodUpperTempLimit);
                } else if (comfort.t_ambient <= comfort.goodLowerTempLimit && comfort.t_ambient >= comfort.outsideLowerTempLimit) {
                    // OUTSIDE LOWER
                    comfortResultString = getString(R.string.comfort_result_outside);
                    comfortTipString = getString(R.string.comfort_tip_outside_lower, comfort.goodLowerTempLimit);
                } else if (comfort.t_ambient <= comfort.outsideLowerTempLimit) {
                    // FAR LOWER
                    comfortResultString = getString(R.string.comfort_result_far);
                    comfortTipString = getString(R.string.comfort_tip_outside_lower, comfort.goodLowerTempLimit);
                }

                // Typewriter effect: over 800 ms the end index climbs linearly from 0 to the
                // string length. A 10-character verdict gains one character about every 80 ms.
                ValueAnimator animator = ValueAnimator.ofInt(0, comfortResultString.length());
                animator.setDuration(800);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        comfortResultText.setText(comfortResultString.substring(0, value));
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) { }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Runs once the verdict is complete. closeComfortIndex resets the divider
                        // and tip alpha to 0, so these fades show again on every opening.
                        comfortDivider.animate().setDuration(200).alpha(1).start();
                        comfortTipText.setText(comfortTipString);
                        comfortTipText.animate().setDuration(800).alpha(1).start();
                    }
                    @Override public void onAnimationCancel(Animator animator) { }
                    @Override public void onAnimationRepeat(Animator animator) { }
                });
                animator.start();

            }
        });
        comfortTempValue = findViewById(R.id.comfort_temp_value);
        comfortHumValue = findViewById(R.id.comfort_hum_value);

        // Puts the comfort index in its zero state so the first opening animates up from nothing.
        closeComfortIndex();
    }

    /**
     * The weather has changed, so the blurred background is rebuilt. bgOpacity is applied again so
     * a half-scrolled panel keeps the same dimming.
     */
    @Override
    public void onGetWeather() {
        setWeatherBackground(false);
        blurredBackground = getWeatherBackground(true);
        blurredBackground.setAlpha(bgOpacity);
        setCoordinatorLayoutBackground(blurredBackground);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Dashboard() - onResume()");
        if (device == null) {
            Log.d(TAG, "Dashboard() - onResume() - device is null");
        }

        isVisible = true;
    }

    /**
     * Back leaves to the home screen instead of returning through earlier activities. It does this
     * by handing an ACTION_MAIN / CATEGORY_HOME intent to the inherited backPressed.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backPressed(startMain);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected()");

        // The device object is available only once the service is bound. onMeasuresUpdated and the
        // availability callbacks return early until it is set.
        device = servicesManager.getDeviceById(id);

        if (device == null) {
            Log.e(TAG, "onServiceConnected() - device is NULL. id = " + id);
            finish();
            return;
        }

        if (device != null) {
            setTitle(device.name);
            if (!device.isAvailable()) showOverlay();
        }

        // Each scheduler name is applied only when present; otherwise therMonitor keeps the name
        // it already holds.
        if (therMonitor != null) {
            if (device.scheduler1_name != null) therMonitor.setScheduler1Name(device.scheduler1_name);
            if (device.scheduler2_name != null) therMonitor.setScheduler2Name(device.scheduler2_name);
            if (device.scheduler3_name != null) therMonitor.setScheduler3Name(device.scheduler3_name);
            if (device.scheduler4_name != null) therMonitor.setScheduler4Name(device.scheduler4_name);
        }

        updateTherMonitor();

        // Marks this device as the last one viewed. Every entry in devices is reset to 0, this one
        // is set to 1, and the choice is written through DeviceTable by id.
        for (Device dev : devices) dev.lastSeen = 0;
        device.lastSeen = 1;
        new DeviceTable(getApplicationContext()).lastSeen(device.id);
    }

    //-------------------------------------------------------------
    // SCHEDULERS
    //-------------------------------------------------------------

    @Override
    public void onReadSchedulers(Device dev, List<Scheduler> schedulers) {
        // Refreshes the four scheduler labels after the schedulers are read. Unlike
        // onServiceConnected, it passes the names on even when they are null.
        therMonitor.setScheduler1Name(dev.scheduler1_name);
        therMonitor.setScheduler2Name(dev.scheduler2_name);
        therMonitor.setScheduler3Name(dev.scheduler3_name);
        therMonitor.setScheduler4Name(dev.scheduler4_name);
    }

    //-------------------------------------------------------------
    // COMFORT INDEX
    //-------------------------------------------------------------

    private Comfort comfort = null;

    /**
     * Converts pixels to density-independent units by dividing by the display density, the inverse
     * of dp. For example, 240 px at density 2.0 gives 120.
     */
    private float px(float pixels) {
        return (pixels / this.getResources().getDisplayMetrics().density);
    }

    private float dp(float dp) {
        return (dp * this.getResources().getDisplayMetrics().density);
    }

    //-------------------------------------------------------------
    // COMFORT INDEX
    //-------------------------------------------------------------

    ComfortIndex comfortIndex;
    ProgressBar comfortTempBar;
    TextView comfortTempValue;
    ProgressBar comfortHumBar;
    TextView comfortHumValue;
    TextView comfortResultText;
    private String comfortResultString = "";
    TextView comfortTipText;
    private String comfortTipString = "";
    ProgressBar comfortDivider;

    /**
     * Guards openComfortIndex so that reaching the top again cannot restart the animations while
     * the index is shown. closeComfortIndex clears it.
     */
    private boolean comfortOpened = false;

    /**
     * Returns every comfort widget to zero. The gauge goes to 0 without animation, the texts are
     * hidden through alpha 0, and the bars and values read zero.
     */
    private void closeComfortIndex() {
        Log.d(TAG, "closeComfortIndex()");
        comfortOpened = false;
        comfortIndex.setPercentage(0, false);

        comfortResultText.setAlpha(0);
        comfortDivider.setAlpha(0);
        comfortTipText.setAlpha(0);

        comfortTempBar.setProgress(0);
        comfortHumBar.setProgress(0);

        comfortTempValue.setText("0°");
        comfortHumValue.setText("0%");
    }

    /**
     * Runs when the panel reaches the top. It resets the widgets, builds a fresh Comfort from the
     * current readings and counts the bars and values up from 0 over 1 s. It then animates the
     * gauge to the computed percentage.
     */
    private void openComfortIndex() {
        Log.d(TAG, "openComfortIndex()");
        if (comfortOpened) return;

        closeComfortIndex();

        comfortOpened = true;

        calculateComfortIndex();

        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                // Values scale with the animated step from 0 to 100. With humidity 48 and
                // t_ambient 21.5, step 50 shows 24% and "10.8°", while the bars get 24 and
                // (int)10.75 = 10. String.format uses the default locale, so the decimal separator
                // follows it.
                comfortHumValue.setText((int)((device.humidity / 100.F) * value) + "%");
                comfortTempValue.setText(String.format("%.1f°", (device.t_ambient / 100.F) * value));

                comfortTempBar.setProgress((int) ((device.t_ambient / 100.F) * value));
                comfortHumBar.setProgress((int) ((device.humidity / 100.F) * value));
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) { }
            @Override
            public void onAnimationEnd(Animator animator) {
                // The gauge moves only after the count-up. comfort was rebuilt at the start of
                // this method, and the ComfortIndex listener in onCreate reads the same object for
                // its texts.
                comfortIndex.setPercentage((int) comfort.percentageScale, true);
            }
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }
        });
        animator.start();

    }

    //-------------------------------------------------------------
    // OTHERS
    //-------------------------------------------------------------

    private Handler setModeHandler = new Handler(Looper.getMainLooper());
    /**
     * Debounced senders. Each change removes the pending runnable and posts it again after the
     * timeout, so only the last value chosen within 500 ms is sent. The runnable reads modeToSet
     * when it runs, not when it was posted.
     */
    private Runnable setModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (servicesManager != null) {
                servicesManager.setMode(device, modeToSet);
            }
        }
    };
    private int modeToSet = 0;

    private Handler setEcoHandler = new Handler(Looper.getMainLooper());
    private Runnable setEcoRunnable = new Runnable() {
        @Override
        public void run() {
            if (servicesManager != null) {
                servicesManager.setEco(device, ecoToSet);
            }
        }
    };
    private int ecoToSet = 0;

    private Handler setSchedulerHandler = new Handler(Looper.getMainLooper());
    private Runnable setSchedulerRunnable = new Runnable() {
        @Override
        public void run() {
            if (servicesManager != null) {
                servicesManager.setScheduler(device, schedulerToSet);
            }
        }
    };
    private int schedulerToSet = 0;

    //-------------------------------------------------------------
    // METHODS
    //-------------------------------------------------------------

    private void updateTherMonitor() {
        // While a change is in flight, measurement updates are dropped so the controls keep
        // showing the user's choice.
        if (onSetting) return;

        Log.e("t_ambient", device.t_ambient + "");
        Log.e("humidity", device.humidity + "");
        Log.e("t_set", device.t_set + "");
        Log.e("t_wall", device.t_wall + "");

        // update therMonitor
        if (!temperatureSelector.isSlidedUP()) {
            // Also skipped while the selector is open, so the value being edited is not
            // overwritten, and until onResume has run.
            if (isVisible) {
                therMonitor.setMeasurements(device.t_ambient, device.humidity, device.eco, device.mode, device.scheduler, device.output, device.season);
                temperatureSelector.setTemperature(device.t_set);
            }
        }
    }

    private void calculateComfortIndex() {
        Log.d(TAG, "calculateComfortIndex()");
        // Recomputed from the ambient temperature, wall temperature, humidity and season each time
        // the index opens. The gauge and the texts read this instance.
        comfort = new Comfort(device.t_ambient, device.t_wall, device.humidity, device.season);
    }

    /**
     * Slides the bar in with the given text and colour and vibrates for 25 ms. A millis value
     * above 0 schedules the hide; 0 keeps the bar up until it is replaced or hidden. runOnUiThread
     * lets this work whichever thread calls it.
     */
    private void showNotification(final String text, final int color, final int millis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notification.animate().setDuration(200).translationY(0).start();
                notificationText.setText(text);
                notification.setBackgroundColor(color);
                Vibrator v = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(25);
                // Cancelling first stops an older timer from hiding a newer message. For example,
                // a 2000 ms "set" message followed 1 s later by a "setting" message would
                // otherwise vanish after only 1 s.
                notificationHandler.removeCallbacks(notificationRunnable);
                if (millis > 0) {
                    notificationHandler.postDelayed(notificationRunnable, millis);
                }
            }
        });
    }

    private void hideNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notification.animate().setDuration(200).translationY(notification.getLayoutParams().height).start();
            }
        });
    }

    /**
     * Snaps the panel after a slow release. Past half the container height (container 1200 px,
     * totalDistanceY -700 < -600) it completes the slide up as a fling does, but in a fixed 500
     * ms. Otherwise it bounces back to 0 and closes the comfort index. Integer division halves the
     * height before it is negated.
     */
    private void stopScrollY() {
        if (totalDistanceY < -(layoutsContainer.getHeight() / 2)) {
            // slide up
            ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    float percentage = (float) (valueAnimator.getAnimatedValue());
                    float position = (float) (totalDistanceY + ((maxDistanceY - totalDistanceY) / 100 * percentage));
                    topLayout.setTranslationY(position);
                    bottomLayout.setTranslationY(position);

                    float alpha = swipeUpText.getAlpha();
                    swipeUpText.setAlpha(alpha / 100 * (100 - percentage));

                    float diffOpacity = (255.F - bgOpacity) / 100 * percentage;
                    blurredBackground.setAlpha((int) (bgOpacity + diffOpacity));
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) { }
                @Override
                public void onAnimationEnd(Animator animator) {
                    totalDistanceY = maxDistanceY;
                    bgOpacity = 0xFF;
                    openComfortIndex();
                }
                @Override public void onAnimationCancel(Animator animator) { }
                @Override public void onAnimationRepeat(Animator animator) { }
            });
            animator.start();
        } else {
            totalDistanceY = minDistanceY;

            // Animates to 0, the value minDistanceY is initialised with.
            topLayout.animate().translationY(0).setDuration(500).setInterpolator(new BounceInterpolator()).start();
            bottomLayout.animate().translationY(0).setDuration(500).setInterpolator(new BounceInterpolator()).start();
            swipeUpText.animate().alpha(1.F).setDuration(500).start();

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(blurredBackground, PropertyValuesHolder.ofInt("alpha", bgOpacity, 0x00));
            animator.setTarget(blurredBackground);
            animator.setDuration(250);
            animator.start();
            bgOpacity = 0;
            closeComfortIndex();
        }
    }

    /**
     * Receives user changes from therMonitor. Eco, mode and scheduler changes go through the
     * debounced runnables with a pending notification, and a tap on the temperature toggles the
     * selector.
     */
    class mThermonitorListener implements TherMonitorListener {
        @Override
        public void onEcoChanged(int change) {
            onSetting = true;
            if (servicesManager != null) {
                ecoToSet = change;
                setEcoHandler.removeCallbacks(setEcoRunnable);
                setEcoHandler.postDelayed(setEcoRunnable, setEcoTimeout);
                // The 0 timeout keeps "setting" on screen until onEcoSet or onEcoNotSet replaces
                // it with a timed message.
                showNotification(getString(R.string.eco_setting), NOTIFICATION_COLOR_SETTING, 0);
            }
        }
        @Override
        public void onTempTapped() {
            if (temperatureSelector.isSlidedUP()) temperatureSelector.slideDown();
            else temperatureSelector.slideUp();
        }
        @Override
        public void onModeChanged(int change) {
            // If the user returns to the device's current mode with nothing in flight, the pending
            // send is cancelled and the bar hidden. If a send is in flight, the value is sent
            // again, so the device is set back explicitly.
            if (change == device.mode && !onSetting) {
                setModeHandler.removeCallbacks(setModeRunnable);
                hideNotification();
            } else {
                onSetting = true;
                if (servicesManager != null) {
                    modeToSet = change;
                    setModeHandler.removeCallbacks(setModeRunnable);
                    setModeHandler.postDelayed(setModeRunnable, setModeTimeout);
                    showNotification(getString(R.string.mode_setting), NOTIFICATION_COLOR_SETTING, 0);
                }
            }
        }
        @Override
        public void onSchedulerChanged(int change) {
            // Same rule as for modes, compared against device.scheduler.
            if (change == device.scheduler && !onSetting) {
                setSchedulerHandler.removeCallbacks(setSchedulerRunnable);
                hideNotification();
            } else {
                onSetting = true;
                if (servicesManager != null) {
                    schedulerToSet = change;
                    setSchedulerHandler.removeCallbacks(setSchedulerRunnable);
                    setSchedulerHandler.postDelayed(setSchedulerRunnable, setSchedulerTimeout);
                    showNotification(getString(R.string.scheduler_setting), NOTIFICATION_COLOR_SETTING, 0);
                }
            }
        }
    }

    //-------------------------------------------------------------
    // OPTIONS MENUS
    //-------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_settings) {

            // Opens the device settings for this device's id with no transition. finish() removes
            // the dashboard, so back from the settings does not return to it.
            Intent i = new Intent(DashboardActivity.this, DeviceSettingsActivity.class);
            i.putExtra("device_id", device.id);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------
    // SERVICES LISTENTERS
    //-------------------------------------------------------------

    @Override
    public void onMeasuresUpdated(Device dev) {
        // device stays null until onServiceConnected resolves it, so early updates are ignored.
        if (device == null) {
            Log.d(TAG, "onMeasuresUpdated() - device is null");
            return;
        }
        // Updates for other devices are only logged.
        if (dev.id == device.id) {
            updateTherMonitor();
        } else {
            Log.d(TAG, "onMeasuresUpdated() - activity is null");
        }
    }

    @Override
    public void onTemperatureSet(Device dev, float temp) {
        // Any result clears the in-flight flag, even one for another device.
        onSetting = false;
        // The selector is confirmed only while it is still open and still shows the temperature
        // that was reported. A reply for an older value, after the user has moved on, is ignored.
        if (dev.id == device.id && temperatureSelector.isSlidedUP() && temperatureSelector.getTemperature() == temp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    temperatureSelector.temperatureSet();
                }
            });
        }
    }

    @Override
    public void onTemperatureNotSet(Device dev, float temp) {
        onSetting = false;
        // Same guard for a rejected temperature.
        if (dev.id == device.id && temperatureSelector.isSlidedUP() && temperatureSelector.getTemperature() == temp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    temperatureSelector.temperatureNotSet();
                }
            });
        }
    }

    @Override
    public void onDeviceNotAvailable(Device dev) {
        super.onDeviceNotAvailable(dev);
        if (dev == null || device == null) {
            Log.e(TAG, "onDeviceNotAvailable() - device is null");
            return;
        }
        // The overlay stays up while this device is unreachable; onDeviceAvailable hides it.
        if (dev.id == device.id) {
            showOverlay();
        }
    }

    @Override
    public void onDeviceAvailable(Device dev) {
        super.onDeviceAvailable(dev);
        if (dev == null || device == null) {
            Log.e(TAG, "onDeviceAvailable() - device is null");
            return;
        }
        if (dev.id == device.id) hideOverlay();
    }

    @Override
    public void onEcoSet(Device dev, int eco) {
        onSetting = false;
        if (dev.id == device.id) {
            showNotification(getString(R.string.eco_set), NOTIFICATION_COLOR_SET, 2000);
        }
    }

    @Override
    public void onEcoNotSet(Device dev, int eco) {
        onSetting = false;
        Log.e(TAG, "onEcoNotSet() - " + eco);
        if (dev.id == device.id) {
            showNotification(getString(R.string.eco_not_set), NOTIFICATION_COLOR_NOT_SET, 2000);
        }
    }

    @Override
    public void onModeSet(Device dev, int mode) {
        onSetting = false;
        if (dev.id == device.id) {
            showNotification(getString(R.string.mode_set), NOTIFICATION_COLOR_SET, 2000);
            // Stores the confirmed mode on the reported Device. onModeChanged compares new choices
            // against device.mode.
            dev.mode = mode;
        }
    }

    @Override
    public void onModeNotSet(Device dev, int mode) {
        onSetting = false;
        Log.e(TAG, "onModeNotSet() - " + mode);
        if (dev.id == device.id) {
            showNotification(getString(R.string.mode_not_set), NOTIFICATION_COLOR_NOT_SET, 2000);
        }
    }

    @Override
    public void onSchedulerSet(Device dev, int scheduler) {
        onSetting = false;
        if (dev.id == device.id) {
            showNotification(getString(R.string.scheduler_set), NOTIFICATION_COLOR_SET, 2000);
            // Stores the confirmed scheduler on the reported Device, which onSchedulerChanged
            // compares against through device.scheduler.
            dev.scheduler = scheduler;
        }
    }

    @Override
    public void onSchedulerNotSet(Device dev, int scheduler) {
        onSetting = false;
        Log.e(TAG, "onSchedulerNotSet() - " + scheduler);
        if (dev.id == device.id) {
            showNotification(getString(R.string.scheduler_not_set), NOTIFICATION_COLOR_NOT_SET, 2000);
        }
    }

    @Override
    public void onDeviceNameChange(Device dev) {
        // Keeps the title in step when this device is renamed.
        if (dev.id == device.id) {
            setTitle(dev.name);
        }
    }
}
