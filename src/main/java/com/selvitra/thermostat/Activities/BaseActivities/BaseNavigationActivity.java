/*
 * Wraps each subclass screen in a toolbar and a side drawer that lists the known devices, and
 * sends taps on that list to a dashboard screen for the chosen device. The drawer list is a
 * RecyclerView over the shared devices list, plus one extra trailing row for adding a device. An
 * edit mode animates the drawer out to full screen width and rebuilds the rows with drag, rename
 * and remove controls; reorders, renames and removals are written through DeviceTable, and renames
 * are also sent to servicesManager. Service callbacks keep the rows, a touch-blocking overlay and
 * a low-battery toolbar icon in step with the device held in the device field. setContentLayout
 * and the other view helpers rely on the frame this onCreate builds, so they must run after it.
 */
package com.selvitra.thermostat.Activities.BaseActivities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MotionEventCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.WeatherManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles drawer menu item taps as well as the device list rows. Menu item ids are matched against
 * device ids.
 */
public class BaseNavigationActivity extends BasePermissionsActivity implements NavigationView.OnNavigationItemSelectedListener{

    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    protected Toolbar toolbar;
    protected ProgressBar toolbarSpinner;
    protected CoordinatorLayout coordinatorLayout;
    /**
     * Read in onCreate and again in showNavigationIcon. When false, the drawer is locked closed
     * and the toolbar shows an up arrow instead of the drawer toggle.
     */
    protected boolean hasDrawerMenu = true;
    /**
     * Options menu resource inflated by onCreateOptionsMenu; 0 leaves the action bar without menu
     * items.
     */
    protected int menuID;
    protected RecyclerView deviceRecyclerView;
    /**
     * Drawer rows in display order. onServiceConnected replaces this list with the service's list,
     * and the adapter always reports one more row than its size.
     */
    protected List<Device> devices;
    protected AppSettingsTable appSettingsTable;
    /**
     * Device this screen shows, or null. Availability and battery callbacks only touch the overlay
     * and the battery icon when their device id matches this one.
     */
    protected Device device = null;
    /**
     * Started by the toolbar home arrow through backPressed before this screen finishes; when null
     * the screen just finishes.
     */
    public Intent backIntent = null;
    protected ImageView lowBattery;

    protected RecyclerMenuDeviceAdapter recyclerMenuDeviceAdapter = new RecyclerMenuDeviceAdapter();


    private RelativeLayout overlay;
    private ItemTouchHelper touchHelper;
    /**
     * Set when a drag handle is pressed and cleared in clearView. While true, onDeviceAvailable
     * skips its full list refresh, so rows are not rebound in the middle of a drag.
     */
    private boolean isDragging = false;
    private LinearLayout menuDeviceListLinearlayout;
    private RelativeLayout menuBackLayout;
    private ImageView deviceManagementIcon;
    private TextView deviceManagementText;
    /**
     * True only from the end of the widening animation (menuEditOpened) until menuEditClosed. Row
     * layouts, holder views and back handling all branch on it.
     */
    private boolean menuIsEdit = false;
    /**
     * Drawer width captured just before edit mode widens it. Used as the target when shrinking
     * back.
     */
    private int originalMenuWidth;
    private TextView menuEditBack;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        toCheckPermissions = false;
        // Created before the hasDrawerMenu branch below adds its entry to it.
        devices = new ArrayList<>();
        appSettingsTable = new AppSettingsTable(getApplicationContext());
        // Every findViewById below depends on this layout. Subclass content is added later into
        // content_base_navigation by setContentLayout.
        setContentView(R.layout.activity_base_navigation);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        setSupportActionBar(toolbar);
        setTitle("");

        lowBattery = toolbar.findViewById(R.id.low_battery);
        // The low-battery icon and the spinner start hidden. showLowBattery and showToolbarSpinner
        // reveal them.
        lowBattery.setVisibility(View.GONE);
        toolbarSpinner = toolbar.findViewById(R.id.toolbar_progress_bar);
        toolbarSpinner.setVisibility(View.GONE);
        drawer = findViewById(R.id.drawer_layout);
        // hasDrawerMenu can only be switched off here if drawerMenuDisabled ran before this point,
        // for example in a subclass before it calls super.onCreate.
        if(hasDrawerMenu) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                // Handles a drawer closed while still in edit mode, such as by a swipe or a scrim
                // tap rather than the back link. The width snaps back to the saved value with no
                // animation, and the edit state is cleared.
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if(menuIsEdit) {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        final ViewGroup.LayoutParams navigationViewLayoutParams = navigationView.getLayoutParams();
                        navigationViewLayoutParams.width = originalMenuWidth;
                        navigationView.setLayoutParams(navigationViewLayoutParams);
                        menuEditClosed();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            // The colour has zero alpha, so the drawer paints nothing behind the status bar.
            drawer.setStatusBarBackgroundColor(0x00ffffff);
            drawer.setScrimColor(ContextCompat.getColor(this, R.color.colorOverlay));

            drawer.addDrawerListener(toggle);
            // Makes the toggle icon match the drawer's current open or closed state.
            toggle.syncState();

            // A blank Device from addDeviceFake. It stays in the list until onServiceConnected
            // replaces the whole list.
            devices.add(addDeviceFake); // fake to add a "Add new device" item
        } else {
            // With no drawer menu, the drawer cannot be opened and the home button becomes an up
            // arrow. onOptionsItemSelected handles that arrow through android.R.id.home.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        overlay = (RelativeLayout)findViewById(R.id.overlay);
        // Returning true consumes every touch, so while the overlay is visible the views beneath
        // it get no input. showOverlay reveals it when the current device becomes unavailable.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        overlay.setVisibility(View.GONE);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);


        deviceManagementIcon = (ImageView)navigationView.findViewById(R.id.device_management_icon);
        deviceManagementText = (TextView)navigationView.findViewById(R.id.device_management_text);
        // The management icon is looked up inside the navigation view. If it is absent, no
        // listener is set and edit mode cannot be entered from here.
        if(deviceManagementIcon != null) {
            deviceManagementIcon.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    final ViewGroup.LayoutParams navigationViewLayoutParams = navigationView.getLayoutParams();

                    // The width is captured only when entering edit mode. A tap while editing
                    // therefore does not overwrite the saved width with the widened one.
                    if (!menuIsEdit)
                        originalMenuWidth = navigationView.getWidth();


                    int start, end;
                    // For example, a 840 px drawer on a 1080 px wide screen animates 840 to 1080
                    // when opening, and later 1080 back to 840.
                    if(!menuIsEdit) { // open
                        start = navigationView.getWidth();
                        end = displaymetrics.widthPixels;
                    } else {
                        start = navigationView.getWidth();
                        end = originalMenuWidth;
                    }


                    Log.d(TAG, "start device management");
                    // Runs for 400 ms. Each frame writes the width into the same LayoutParams
                    // object and reapplies it, so the drawer is laid out again at the new width.
                    ValueAnimator anim = ValueAnimator.ofInt(start, end);
                    anim.setDuration(400);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // menuIsEdit still holds its pre-animation value here, so the end of
                            // the animation flips it: a drawer that was editing closes edit mode,
                            // otherwise edit mode opens. Because the flag only changes now, rows
                            // keep their old layout while the drawer resizes.
                            if(menuIsEdit)
                                menuEditClosed();
                            else
                                menuEditOpened();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            navigationViewLayoutParams.width = val;
                            navigationView.setLayoutParams(navigationViewLayoutParams);
                        }
                    });
                    anim.start();
                }
            });
        }


        deviceRecyclerView = (RecyclerView) navigationView.findViewById(R.id.device_recycler_view);
        // Tells the RecyclerView that changes to its items do not change its own size.
        deviceRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deviceRecyclerView.setLayoutManager(layoutManager);
        deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);

        // Drags are reported back to the adapter's onItemMove. They only begin from the sort
        // handle in bindDevice, because long-press dragging is turned off.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(recyclerMenuDeviceAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(deviceRecyclerView);

        menuBackLayout = (RelativeLayout)findViewById(R.id.menu_edit_back_layout);
        // The back row for edit mode stays hidden until menuEditOpened shows it.
        menuBackLayout.setVisibility(View.GONE);
        menuEditBack = (TextView)findViewById(R.id.menu_edit_back);
        menuEditBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                closeDeviceManagement();
            }
        });

        menuDeviceListLinearlayout = (LinearLayout)findViewById(R.id.menu_device_list_linear_layout);

        // On API 21 and later, the window draws the system bar backgrounds itself, and the status
        // bar gets black at 0x99 alpha, so it is partly transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(0x99000000);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key passes no intent, so it never starts another screen. Only the toolbar home
        // arrow passes backIntent.
        backPressed(null);
    }

    /**
     * Does one step per press: leave edit mode first, otherwise close the drawer, otherwise start
     * backIntent if there is one and finish. For example, in edit mode the first press shrinks the
     * drawer, the next closes it and a third leaves the screen.
     */
    protected void backPressed(Intent backIntent) {
        if(menuIsEdit) {
            closeDeviceManagement();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if(backIntent != null) {
                    startActivity(backIntent);
                    // Removes the transition animation, as every screen switch in this class does.
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(menuID != 0)
            getMenuInflater().inflate(menuID, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // toolbarBackPressed is a hook. A subclass that returns false keeps the home arrow
            // from finishing the screen; either way the call falls through to super.
            if(toolbarBackPressed())
                backPressed(backIntent);
        }

        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only a menu item whose id equals the id of a device in devices opens a dashboard. Any
        // other item just closes the drawer.
        Device device = checkDeviceId(id);
        if(device != null) {
            Intent dashboardIntent = new Intent(this, DashboardActivity.class);
            dashboardIntent.putExtra("ID", device.id);
            startActivity(dashboardIntent);
            overridePendingTransition(0, 0);
            // Finishing lets the dashboard take this screen's place instead of stacking above it.
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed for every item, including after finish was requested above.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Needs the base layout from onCreate. The view is inflated without a parent and added at
     * index 0, so it draws beneath the siblings the base layout declares there.
     */
    protected void setContentLayout(int resource) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(resource, null, false);
        RelativeLayout contentBaseLayout = (RelativeLayout) findViewById(R.id.content_base_navigation);
        contentBaseLayout.addView(contentView, 0);
    }

    /**
     * Storing the id and then invalidating the menu makes onCreateOptionsMenu run again with the
     * new resource.
     */
    protected void setMenuLayout(int menuID) {
        this.menuID = menuID;
        invalidateOptionsMenu();
    }


    protected void setSubtitle(CharSequence text) {
        toolbar.setSubtitle(text);
    }

    /**
     * Default lets the home arrow go back. Subclasses override it to return false and handle the
     * arrow themselves.
     */
    protected boolean toolbarBackPressed() {
        return true;
    }
    /**
     * Only sets the flag. It affects onCreate only if called before onCreate reads it;
     * showNavigationIcon reads it later too.
     */
    protected void drawerMenuDisabled() {
        hasDrawerMenu = false;
    }

    /**
     * Locks the drawer closed and removes the home or up button entirely.
     */
    protected void hideNavigationIcon() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Rebuilds the toggle as onCreate does, but without onCreate's edit-mode close handling.
     * Without a drawer menu, it restores the up arrow instead.
     */
    protected void showNavigationIcon() {
        if(hasDrawerMenu) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setStatusBarBackgroundColor(0x00ffffff);
            drawer.setScrimColor(ContextCompat.getColor(this, R.color.colorOverlay));

            drawer.addDrawerListener(toggle);
            toggle.syncState();
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    protected void setBackground(int resBackground) {
        drawer.setBackground(getDrawable(resBackground));
    }

    protected void setWeatherBackground(boolean isWarm) {
        Drawable image = getWeatherBackground(isWarm);
        // Alpha is set to 255, fully opaque, before the drawable becomes the drawer background.
        image.setAlpha(255);
        drawer.setBackground(image);
    }

    protected void setCoordinatorLayoutBackground(Drawable image) {
        coordinatorLayout.setBackground(image);
    }

    protected Drawable getWeatherBackground(boolean isWarm) {
        // A new WeatherManager is built on each call.
        WeatherManager weatherManager = new WeatherManager(getApplicationContext());
        return weatherManager.getWeatherBackground(isWarm);
    }


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Replaces the list with the service's devices, which drops the entry onCreate added.
        // Reattaching the adapter rebuilds the rows against the new list.
        devices = servicesManager.getAllDevices();
        recyclerMenuDeviceAdapter.notifyDataSetChanged();
        deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
    }

    /**
     * Linear scan that returns the first device whose id matches, or null when none does.
     */
    protected Device checkDeviceId(int id) {
        for(Device device: devices) {
            if(device.id == id)
                return device;
        }
        return null;
    }

    /**
     * Opens the dashboard for the best device and finishes this screen, or opens NoDeviceActivity
     * when the list is empty. Online wins over last seen, and last seen wins over the first entry.
     */
    public void goToFirstDevice() {
        if(devices.size() > 0) {
            int firstPriority = -1, secondPriority = -1, thirdPriority = -1;
            for(Device device: devices) {
                // check if there is one that is online (not last seen)
                if((device.type == 0 || device.type == 2) && device.rssi > -100 && device.rssi != 0)
                    firstPriority = device.id;

                // otherwise check LAST SEEN device
                if(device.lastSeen == 1)
                    secondPriority = device.id;
            }

            // Falls back in order: an online device, then a last-seen device, then devices.get(0),
            // which the size check above guarantees exists.
            if(firstPriority != -1)
                thirdPriority = firstPriority;
            else if(secondPriority != -1)
                thirdPriority = secondPriority;
            else
                thirdPriority = devices.get(0).id;

            Intent dashboardIntent = new Intent(this, DashboardActivity.class);
            dashboardIntent.putExtra("ID", thirdPriority);
            // The flag together with overridePendingTransition(0, 0) gives a switch with no
            // animation.
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(dashboardIntent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            Log.i(TAG, "goToFirstDevice() - no devices registered");
            // An empty list leads to NoDeviceActivity instead of a dashboard.
            Intent noDeviceIntent = new Intent(this, NoDeviceActivity.class);
            noDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(noDeviceIntent);
            overridePendingTransition(0, 0);
            finish();
        }

    }


    /**
     * Lets the touch callback hand drag moves to the adapter without knowing its concrete type.
     */
    public interface ItemTouchHelperAdapter {

        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * A field initializer, so the entry already exists when onCreate adds it to devices.
     */
    private Device addDeviceFake = new Device();

    /**
     * Shows one row per device plus a trailing add-device row. getItemCount is devices.size() + 1,
     * so the add row always sits at position devices.size().
     */
    public class RecyclerMenuDeviceAdapter extends RecyclerView.Adapter<DeviceHolder> implements ItemTouchHelperAdapter {
        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so onCreateViewHolder knows the position it is
            // building. With 3 devices, types 0 to 2 are device rows and type 3 is the add row.
            return position;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View myView;
            if(viewType == devices.size()) {
                myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_menu_add_device, parent, false);
            } else {
                // The layout is chosen from menuIsEdit at creation time. The DeviceHolder
                // constructor reads the same flag to pick its view ids, so both must see the same
                // value.
                if(!menuIsEdit)
                    myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_menu_device, parent, false);
                else
                    myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_menu_device_edit, parent, false);
            }
            // The two-argument constructor marks the holder as the add row, which looks up no
            // child views.
            return viewType == devices.size() ? new DeviceHolder(myView, true) : new DeviceHolder(myView);
        }

        @Override
        public int getItemCount() {
            return devices.size()+1;
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            Device device;
            // The add row is bound to a throwaway Device; its holder only sets a click listener.
            if(position == devices.size()) {
                // placeholder for the "Add new device" item
                device = new Device();
            } else {
                device = devices.get(position);
            }
            // listPosition is overwritten with the adapter position on every bind.
            device.listPosition = holder.getAdapterPosition();
            holder.bindDevice(device);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // A drop onto the add row's position leaves the list unchanged, although onMove still
            // reports success.
            if(toPosition == devices.size())
                return;
            // Moves the item one swap at a time. Moving 0 to 2 in [A, B, C] swaps (0, 1) then (1,
            // 2), giving [B, C, A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(devices, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(devices, i, i - 1);
                }
            }
            // Every device is renumbered 0..n-1 in its new list order and written with updateById,
            // one database write per device.
            int i = 0;
            DeviceTable dt = new DeviceTable(getApplicationContext());
            for(Device device: devices) {
                device.listPosition = i++;
                dt.updateById(device);
            }
            // Orders by ascending listPosition and breaks ties by name.
            Collections.sort(devices, new Comparator<Device>() {

                @Override
                public int compare(Device o1, Device o2) {
                    if(o1.listPosition > o2.listPosition)
                        return 1;
                    else if(o1.listPosition < o2.listPosition)
                        return -1;
                    else
                        return o1.name.compareTo(o2.name);
                }
            });
            // Tells the RecyclerView the row moved, so the drag continues with the row at its new
            // position.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Allows vertical dragging only, with no swiping. Every move step goes straight to the
     * adapter.
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final RecyclerMenuDeviceAdapter mAdapter;

        public SimpleItemTouchHelperCallback(RecyclerMenuDeviceAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Returns true so each step of the drag is accepted and the dragged row keeps moving.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * Called when the drag or its settle animation finishes. It clears isDragging so
         * onDeviceAvailable refreshes the list again.
         */
        @Override
        public void clearView(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            isDragging = false;
        }
    }

    /**
     * Holds one drawer row. Which views it finds, and which listeners bindDevice sets, depend on
     * whether it is the add row and on menuIsEdit when it was created.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder {
        private View myView;
        private Device mDevice;
        private boolean addDevice = false;
        /**
         * Reference to this holder for use inside listeners, where startDrag needs it.
         */
        private DeviceHolder that = this;


        private TextView deviceName;
        private ImageView signalIcon;
        private ImageView sortIcon;
        private ImageView editIcon;
        private ImageView removeIcon;


        /**
         * Finds only the views of the current mode; the fields for the other mode stay null. It
         * relies on onCreateViewHolder having inflated the layout for the same mode.
         */
        public DeviceHolder(View itemView) {
            super(itemView);
            myView = itemView;
            deviceName = (TextView)itemView.findViewById(R.id.device_name);
            if(!menuIsEdit) {
                signalIcon = (ImageView) itemView.findViewById(R.id.signal_icon);
            } else {
                sortIcon = (ImageView)itemView.findViewById(R.id.sort_device);
                editIcon = (ImageView)itemView.findViewById(R.id.edit_name_device);
                removeIcon = (ImageView)itemView.findViewById(R.id.remove_device);
            }
        }

        /**
         * Used only for the add row. No child views are looked up, so bindDevice must take its add
         * branch for this holder.
         */
        public DeviceHolder(View itemView, boolean isAdd) {
            super(itemView);
            myView = itemView;
            addDevice = isAdd;
        }

        public void bindDevice(Device device) {
            this.mDevice = device;
            if(addDevice) {
                // The add row opens NoDeviceActivity with the extra goToFirstDevice set to 1, and
                // finishes this screen.
                myView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent noDeviceIntent = new Intent(getApplicationContext(), NoDeviceActivity.class);
                        noDeviceIntent.putExtra("goToFirstDevice", 1);
                        noDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(noDeviceIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                });
            } else {
                deviceName.setText(device.name);

                // The normal text colour is reset on every bind, so a row greyed while unavailable
                // recovers when it is bound again.
                deviceName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));
                if(!menuIsEdit) {
                    // Type 1 shows Wi-Fi icons, types 0 and 2 show Bluetooth icons graded by rssi,
                    // and any other type shows the full Wi-Fi icon.
                    switch(device.type) {
                        case 1:
                            if(!mDevice.isAvailable()) {
                                signalIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_24dp);
                                deviceName.setTextColor(0xffc1c1c1);
                            } else {
                                signalIcon.setImageResource(R.drawable.ic_signal_wifi_4_bar);
                            }
                            break;
                        case 0:
                        case 2:
                            if(!mDevice.isAvailable()) {
                                signalIcon.setImageResource(R.drawable.ic_bluetooth_disabled);
                                deviceName.setTextColor(0xffc1c1c1);
                            } else {
                                // Thresholds: -60 or more is full, -75 to -61 is two thirds, below
                                // -75 is one third. For example, an rssi of -70 shows the 66 icon.
                                if(mDevice.rssi >= -60)
                                    signalIcon.setImageResource(R.drawable.ic_bluetooth_100);
                                else if(mDevice.rssi >= -75)
                                    signalIcon.setImageResource(R.drawable.ic_bluetooth_66);
                                else if(mDevice.rssi < -75)
                                    signalIcon.setImageResource(R.drawable.ic_bluetooth_33);
                            }
                            break;
                        default:
                            signalIcon.setImageResource(R.drawable.ic_signal_wifi_4_bar);
                            break;
                    }


                    // The tag holds the bound device, so the listener acts on whichever device the
                    // row held when it was tapped.
                    myView.setTag(mDevice);
                    myView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Device clickedDevice = (Device) v.getTag();

                            // Taps on unavailable devices are ignored.
                            if(!clickedDevice.isAvailable())
                                return;

                            // BACK
                            if(BaseNavigationActivity.this.device != null && clickedDevice.id == BaseNavigationActivity.this.device.id) {
                                // Tapping the device already shown acts like the back key. While
                                // the drawer is open, this only closes the drawer.
                                BaseNavigationActivity.this.onBackPressed();
                            } else {
                                Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
                                dashboardIntent.putExtra("ID", clickedDevice.id);
                                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(dashboardIntent);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        }
                    });
                } else { // is editing
                    // Only types 0 to 2 hide the rename icon when unavailable; other types keep
                    // the visibility from the layout.
                    switch(device.type) {
                        case 0:
                        case 1:
                        case 2:
                            if(!mDevice.isAvailable()) {
                                deviceName.setTextColor(0xffc1c1c1);
                                editIcon.setVisibility(View.INVISIBLE);
                            } else {
                                editIcon.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    sortIcon.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The drag starts as soon as the handle is pressed. Returning false
                            // lets the touch continue to other handlers.
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                                touchHelper.startDrag(that);
                                isDragging = true;
                            }
                            return false;
                        }
                    });

                    editIcon.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            showEditNameDialog(mDevice);
                        }
                    });

                    removeIcon.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            showRemoveDialog(mDevice);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing unless in edit mode. Otherwise it shrinks the drawer back to originalMenuWidth
     * over 400 ms and then calls menuEditClosed.
     */
    private void closeDeviceManagement() {
        if(menuIsEdit) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            final ViewGroup.LayoutParams navigationViewLayoutParams = navigationView.getLayoutParams();
            int start = navigationView.getWidth();
            int end = originalMenuWidth;

            Log.d(TAG, "stop device management");
            ValueAnimator anim = ValueAnimator.ofInt(start, end);
            anim.setDuration(400);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    menuEditClosed();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    navigationViewLayoutParams.width = val;
                    navigationView.setLayoutParams(navigationViewLayoutParams);
                }
            });
            anim.start();
        }
    }

    /**
     * Clears the flag before refreshing, so rows created afterwards use the normal layout. If
     * device is no longer in the list, for example after it was deleted while editing,
     * goToFirstDevice leaves this screen.
     */
    private void menuEditClosed() {
        menuIsEdit = false;
        menuDeviceListLinearlayout.setBackgroundColor(0xfff7f7f7);
        menuBackLayout.setVisibility(View.GONE);
        deviceManagementIcon.setVisibility(View.VISIBLE);
        deviceManagementText.setVisibility(View.VISIBLE);
        recyclerMenuDeviceAdapter.notifyDataSetChanged();
        deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
        if(devices.indexOf(device) == -1) {
            goToFirstDevice();
        }
    }

    /**
     * Sets the flag before refreshing and reattaching the adapter, so the new holders use the edit
     * layout and its drag, rename and remove views.
     */
    private void menuEditOpened() {
        menuIsEdit = true;
        menuDeviceListLinearlayout.setBackgroundColor(0xffffffff);
        menuBackLayout.setVisibility(View.VISIBLE);
        deviceManagementIcon.setVisibility(View.INVISIBLE);
        deviceManagementText.setVisibility(View.INVISIBLE);
        recyclerMenuDeviceAdapter.notifyDataSetChanged();
        deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
    }


    /**
     * Asks for a new name and saves it locally first, so the list shows it at once, then sends it
     * to the service if one is connected.
     */
    private void showEditNameDialog(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        View editNameView = getLayoutInflater().inflate(R.layout.device_menu_edit_name_layout, null);
        final EditText deviceName = (EditText)editNameView.findViewById(R.id.device_name);
        deviceName.setText(device.name);

        builder.setView(editNameView);
        builder.setTitle(getString(R.string.change_name));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                device.name = deviceName.getText().toString();
                new DeviceTable(getApplicationContext()).updateById(device);
                recyclerMenuDeviceAdapter.notifyDataSetChanged();

                if(BaseNavigationActivity.this.servicesManager != null) {
                    // While settingName is true, onDeviceAvailable returns early and skips its
                    // database write and refresh. onSetName clears the flag, and onNotSetName
                    // retries.
                    device.settingName = true;
                    BaseNavigationActivity.this.servicesManager.setName(device, device.name);
                    BaseNavigationActivity.this.servicesManager.findBleDeviceStart();
                    BaseNavigationActivity.this.servicesManager.findBleDeviceStop();
                }
                // This hook runs whether or not a service was connected.
                onDeviceNameChange(device);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        // The dialog buttons exist only once the dialog is shown, so their styling and the
        // keyboard request wait for the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(deviceName, InputMethodManager.SHOW_IMPLICIT);

                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });

        alertDialog.show();
    }

    /**
     * On confirmation, removes the device from the in-memory list and the database, asks the
     * service to reload, and rebuilds the rows. If the removed device was the one shown,
     * menuEditClosed later moves to another screen.
     */
    private void showRemoveDialog(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        builder.setTitle(String.format(getString(R.string.delete_confirmation), device.name));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                devices.remove(device);
                new DeviceTable(getApplicationContext()).deleteById(device);
                if(servicesManager != null) {
                    servicesManager.reloadDevices();
                }
                recyclerMenuDeviceAdapter.notifyDataSetChanged();
                deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });

        alertDialog.show();
    }

    public void showLowBattery() {
        // Only starts when the icon is hidden, so repeated low-battery callbacks do not restart
        // the pulse.
        if(lowBattery.getVisibility() == View.GONE) {
            lowBattery.setVisibility(View.VISIBLE);
            lowBattery.setAlpha(0f);
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(5000);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lowBattery.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float val = (float) valueAnimator.getAnimatedValue();
                    lowBattery.setAlpha(val);
                }
            });
            // CycleInterpolator(2f) makes each 5000 ms run follow two sine cycles, so the alpha
            // pulses instead of fading in once. A repeat count of 3 gives 4 runs, about 20 s, and
            // onAnimationEnd then leaves the icon fully opaque.
            anim.setInterpolator(new CycleInterpolator(2f));
            anim.setRepeatCount(3);
            anim.start();
        }
    }

    public void hideLowBattery() {
        lowBattery.setVisibility(View.GONE);
    }

    public void showToolbarSpinner() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void hideToolbarSpinner() {
        toolbarSpinner.setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread, so callbacks on other threads can call it. showOverlay touches the
     * view directly, so its callers must already be on the UI thread.
     */
    protected void hideOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay.setVisibility(View.GONE);
            }
        });
    }

    protected void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the rows and may show the overlay directly, so this callback must arrive on the
     * main thread.
     */
    @Override
    public void onDeviceNotAvailable(Device device) {
        recyclerMenuDeviceAdapter.notifyDataSetChanged();
        if(this.device != null && device.id == this.device.id) {
            showOverlay();
        }
    }

    /**
     * Skipped entirely while a rename is pending. Otherwise the device row is saved on the calling
     * thread, and only the list refresh is posted to the UI thread.
     */
    @Override
    public void onDeviceAvailable(Device device) {
        if(device.settingName)
            return;

        DeviceTable dt = new DeviceTable(getApplicationContext());
        dt.updateById(device);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isDragging)
                    recyclerMenuDeviceAdapter.notifyDataSetChanged();
            }
        });
        if(this.device != null && device.id == this.device.id) {
            hideOverlay();
        }
    }

    @Override
    public void onLowBattery(Device device) {
        // Battery callbacks for any device other than the one shown are ignored.
        if(this.device != null && device.id == this.device.id) {
            showLowBattery();
        }
    }

    @Override
    public void onNotLowBattery(Device device) {
        if(this.device != null && device.id == this.device.id) {
            hideLowBattery();
        }
    }

    /**
     * The rename failed, so it is retried after 1000 ms on the main thread. settingName stays true
     * until onSetName clears it.
     */
    @Override
    public void onNotSetName(final Device device) {
        Log.e(TAG, "onNotSetName() - device: " + device.serial_number);
        // retry setting the name after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the service may have gone away during the delay.
                if(BaseNavigationActivity.this.servicesManager != null) {
                    BaseNavigationActivity.this.servicesManager.setName(device, device.name);
                    BaseNavigationActivity.this.servicesManager.findBleDeviceStart();
                    BaseNavigationActivity.this.servicesManager.findBleDeviceStop();
                }
            }
        }, 1000);
    }

    /**
     * The rename succeeded, which re-enables onDeviceAvailable updates for this device. A scan is
     * started and then stopped 500 ms later on the main thread.
     */
    @Override
    public void onSetName(Device device) {
        device.settingName = false;
        servicesManager.findBleDeviceStart();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseNavigationActivity.this.servicesManager.findBleDeviceStop();
            }
        }, 500);
    }
}
