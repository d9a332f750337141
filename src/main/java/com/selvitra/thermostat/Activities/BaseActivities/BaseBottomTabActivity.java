/*
 * Adds a three-tab bottom bar (schedulers, charts, dashboard) on top of the navigation base
 * activity, and lets subclasses put their own screen into a shared container above it. onCreate
 * installs the tab layout and looks up the bar, the container and each tab. Each tab's click
 * listener opens its activity for the inherited device and finishes this one, so switching tabs
 * replaces the screen instead of stacking it. Subclasses call setTabSelected to mark their own
 * tab, setContentLayoutToBottomViewActivity to add their layout, and hideBottomBar or
 * showBottomBar to slide the bar while resizing the container. The selected field is shared by the
 * listeners and setTabSelected.
 */
package com.selvitra.thermostat.Activities.BaseActivities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvitra.thermostat.Activities.ChartsActivity;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.SchedulersActivity;
import com.selvitra.thermostat.R;

public class BaseBottomTabActivity extends BaseNavigationActivity {
    /**
     * Values for selected; NONE means no tab is marked yet, so a tap on any tab navigates until a
     * subclass calls setTabSelected.
     */
    protected static final int NONE         = -1;
    protected static final int SCHEDULERS   = 0;
    protected static final int CHARTS       = 1;
    protected static final int HOME         = 2;

    //
    // Member Variables
    //
    private int             selected = NONE;

    /**
     * Protected so subclasses can reach the bar directly; hideBottomBar and showBottomBar read its
     * height to size their animations.
     */
    protected LinearLayout  bottomBar;
    private LinearLayout    schedulers;
    private LinearLayout    charts;
    private LinearLayout    home;
    private ImageView       chartsIcon;
    private ImageView       schedulersIcon;
    private ImageView       homeIcon;

    /**
     * Pixels per dp, filled in onCreate; dp depends on it being set first.
     */
    private float           density;

    /**
     * Container that receives subclass content and whose height the bar animations rewrite every
     * frame.
     */
    protected RelativeLayout mLayout;

    //
    // Constructor
    //
    public BaseBottomTabActivity(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // get screen density
        //
        density = getResources().getDisplayMetrics().density;

        // Must come before the findViewById calls below, because those ids live in this layout and
        // a lookup for a view that isn't present returns null.
        setContentLayout(R.layout.activity_base_bottom_tab);

        //
        // get reference to layout elements
        //
        bottomBar = findViewById(R.id.bottom_bar);
        mLayout = findViewById(R.id.activity_base_bottom_tab);
        schedulers = findViewById(R.id.schedulers);
        charts = findViewById(R.id.charts);
        home = findViewById(R.id.home);

        chartsIcon = findViewById(R.id.charts_icon);
        schedulersIcon = findViewById(R.id.schedulers_icon);
        homeIcon = findViewById(R.id.home_icon);

        //
        // Set listener to schedulers LinearLayout
        //
        schedulers.setOnClickListener(new View.OnClickListener() {
            // The already-selected check runs before the device check, so tapping the current tab
            // does nothing even when a device is set.
            public void onClick(View v) {
                //
                // check if schedulers button is already selected
                //
                if(selected == SCHEDULERS)
                    return;

                //
                // check if device is not selected
                //
                if(device == null)
                    return;

                // Set before launching so that a second tap during the transition returns at the
                // first check instead of starting the activity twice.
                selected = SCHEDULERS;

                Intent i = new Intent(getApplicationContext(), SchedulersActivity.class);
                // The schedulers screen receives the device id under the key "device_id"; the key
                // must match what that activity reads.
                i.putExtra("device_id", device.id);
                startActivity(i);

                //
                // switch between activities without animation
                //
                overridePendingTransition(0, 0);
                // Finishing keeps a single tab activity on the back stack, so Back leaves the tabs
                // instead of walking through earlier tabs.
                finish();
            }
        });

        //
        // Set listener to charts LinearLayout
        //
        charts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //
                // check if chart button is already selected
                //
                if(selected == CHARTS)
                    return;

                //
                // check if device is not selected
                //
                if(device == null)
                    return;

                selected = CHARTS;

                Intent i = new Intent(getApplicationContext(), ChartsActivity.class);
                i.putExtra("device_id", device.id);
                startActivity(i);

                //
                // switch between activities without animation
                //
                overridePendingTransition(0, 0);
                finish();
            }
        });

        //
        // Set listener to home LinearLayout
        //
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //
                // check if home button is already selected
                //
                if(selected == HOME)
                    return;

                //
                // check if device is not selected
                //
                if(device == null)
                    return;

                selected = HOME;

                Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                // The dashboard receives the id under "ID", not "device_id" as the other two tabs
                // do; a change here must match DashboardActivity.
                i.putExtra("ID", device.id);
                startActivity(i);

                //
                // switch between activities without animation
                //
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    /**
     * Converts dp to pixels with the density from onCreate, e.g. 56 dp at density 2.0 gives 112
     * px.
     */
    private float dp(float value) {
        return (value * density);
    }

    /**
     * Stores the index and tints only the matching icon black; the other icons are left as they
     * are. An index other than the three tab constants is still stored, but no icon changes.
     */
    protected void setTabSelected(int index) {
        selected = index;
        switch(selected) {
            case SCHEDULERS: {
                schedulersIcon.setColorFilter(Color.rgb(0,0,0));
                break;
            }
            case CHARTS: {
                chartsIcon.setColorFilter(Color.rgb(0,0,0));
                break;
            }
            case HOME: {
                homeIcon.setColorFilter(Color.rgb(0,0,0));
                break;
            }

            default:
                break;
        }
    }

    protected void setContentLayoutToBottomViewActivity(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the inflated root's layout_* attributes are not applied, so addView
        // gives it the container's default layout params.
        View contentView = inflater.inflate(layoutResID, null, false);

        mLayout.addView(contentView);
    }

    protected void hideBottomBar() {
        // The container height is read once, before animating, so every frame adds to the same
        // starting value instead of compounding.
        final int height = mLayout.getHeight();
        bottomBar.animate().
                setDuration(200).
                translationY(bottomBar.getHeight()).
                start();

        final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float) animation.getAnimatedValue();
                // The container grows by the bar's height times progress, e.g. 1600 px with a 112
                // px bar goes to 1656 at half way and 1712 at the end. New params replace any
                // rules or margins the container had.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height + (int) (bottomBar.getHeight() * value));
                mLayout.setLayoutParams(params);
            }
        });
        anim.start();
    }

    protected void showBottomBar() {
        // Captured once so the shrink is measured from the height at the moment of the call.
        final int height = mLayout.getHeight();
        bottomBar.animate().
                setDuration(200).
                translationY(0).
                start();

        final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float) animation.getAnimatedValue();

                // Mirror of hideBottomBar: the container shrinks by the bar's height times
                // progress, e.g. 1712 px to 1600 px with a 112 px bar, while the bar slides back
                // to translation 0.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height - (int)(bottomBar.getHeight() * value));
                mLayout.setLayoutParams(params);
            }
        });
        anim.start();
    }
}
