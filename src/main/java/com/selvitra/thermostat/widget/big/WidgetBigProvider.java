/*
 * Renders the large thermostat home-screen widget. onReceive first starts whichever of five app
 * services are not running. It then redraws widgets on a framework update, or on a device
 * broadcast that carries a Device and each widget's stored size settings. setupWidget paints the
 * whole dial (name, frame, mode, schedule, temperature, humidity and status icons) into one square
 * bitmap sized from the widget's dp options, and attaches a tap intent that returns to this
 * provider as the open-device action. Size changes and deletions are forwarded through
 * WidgetMessage, and deletions also remove the row in WidgetBigSettingsTable. The public methods
 * taking a Device and a list of WidgetBigSettings rebuild each listed widget's views with a fixed
 * visibility state, and all but onUpdateStatusToSettingTemperature also draw a temperature bitmap
 * through setTemperature.
 */
package com.selvitra.thermostat.widget.big;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.ServicesManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;
import com.selvitra.thermostat.widget.WidgetMessage;

import java.util.ArrayList;

/**
 * Holds no instance fields, so nothing carries over between broadcasts; the framework creates a
 * receiver instance for each broadcast it delivers, and all data arrives through intents, size
 * options or method arguments.
 */
public class WidgetBigProvider extends AppWidgetProvider {

    private static String TAG = "WidgetBigProvider";

    private static final String SELF_RECEIVER_PROVIDER = "com.selvitra.xilon.widget.big.receiver.self.provider";
    private static final String SELF_EXTRA_ACTION = "extra_action";
    private static final String SELF_ACTION_INCREASE_TEMPERATURE = "increase_temperature";
    private static final String SELF_ACTION_DECREASE_TEMPERATURE = "decrease_temperature";
    /**
     * Action of the tap intent that setupWidget attaches to the dial; onReceive answers it by
     * sending the open-device message for the widget id in SELF_EXTRA_WIDGET_ID.
     */
    private static final String SELF_ACTION_OPEN_DEVICE = "open_device";
    /**
     * Extra that carries the widget id in the tap intent; setupWidget also uses the same id as the
     * PendingIntent request code.
     */
    private static final String SELF_EXTRA_WIDGET_ID = "widget_id";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive()");
        Log.e("XXXXXXXXXXXXXX", "onReceive");

        // Delay in ms for the open-device message below: it stays 0 when all five services were
        // already running and becomes 1000 if any one was started here.
        int timeWait = 0;

        // start every service that is not running yet
        if(!isMyServiceRunning(context, ServerService.class)){
            Intent i = new Intent(context, ServerService.class);
            context.startService(i);
            timeWait = 1000;
        }

        if(!isMyServiceRunning(context, BluetoothService.class)){
            Intent i = new Intent(context, BluetoothService.class);
            context.startService(i);
            timeWait = 1000;
        }

        if(!isMyServiceRunning(context, WidgetService.class)){
            Intent i = new Intent(context, WidgetService.class);
            context.startService(i);
            timeWait = 1000;
        }

        if(!isMyServiceRunning(context, ServicesManager.class)){
            Intent i = new Intent(context, ServicesManager.class);
            context.startService(i);
            timeWait = 1000;
        }

        if(!isMyServiceRunning(context, ConnectService.class)){
            Intent i = new Intent(context, ConnectService.class);
            context.startService(i);
            timeWait = 1000;
        }

        // On a framework update, every instance of this provider is redrawn, not only the ids
        // named in the intent. Each uses its current size options and no device, so it shows the
        // empty frame and the searching text until a device broadcast arrives.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            Log.d(TAG, "ACTION_APPWIDGET_UPDATE");

            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : ids) {
                updateWidget(context, appWidgetManager, widgetId);
            }

        }else if("com.selvitra.xilon.widget.message.receiver.widget.big.provider".equals(intent.getAction())){
            // Custom broadcast from the app side; an intent without the action extra is dropped
            // before super.onReceive, which does not handle this action anyway.
            if(!intent.hasExtra("action")) return;
            switch (intent.getStringExtra("action")){

                // Both handled sub-actions redraw the same way: each widget listed in
                // widget_settings gets the full dial for the sent Device, sized from the dp values
                // stored in its settings rather than from the launcher's current options. Any
                // other action value falls through with no redraw.
                case "com.selvitra.xilon.widget.message.extra.action.update.device.not.available" :
                    Log.d(TAG, "onReceive() - update device not available");
                    // Both extras are required; if either is missing, the broadcast ends with no
                    // redraw and without reaching super.onReceive.
                    if(!intent.hasExtra("device") || !intent.hasExtra("widget_settings")) return;
                    Device dU = intent.getParcelableExtra("device");
                    ArrayList<WidgetBigSettings> widgetSettingsArrayList = intent.getParcelableArrayListExtra("widget_settings");
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList){
                        setupWidget(context, appWidgetManager, widgetBigSettings.widgetID,
                                widgetBigSettings.min_width,
                                widgetBigSettings.min_height,
                                widgetBigSettings.max_width,
                                widgetBigSettings.max_height, dU);
                    }
                    break;
                // Same redraw as the not-available case; the Device's own isAvailable result
                // decides whether setupWidget draws the full readout or the empty frame.
                case "com.selvitra.xilon.widget.message.extra.action.update.device.t.ambient" :
                    Log.e("XXXXXXXXXXXXXX", "EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT");
                    if(!intent.hasExtra("device") || !intent.hasExtra("widget_settings")) return;
                    Device dUTA = intent.getParcelableExtra("device");
                    ArrayList<WidgetBigSettings> widgetSettingsArrayListUTA = intent.getParcelableArrayListExtra("widget_settings");
                    AppWidgetManager appWidgetManagerUTA = AppWidgetManager.getInstance(context);
                    for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayListUTA){
                        setupWidget(context, appWidgetManagerUTA, widgetBigSettings.widgetID,
                                widgetBigSettings.min_width,
                                widgetBigSettings.min_height,
                                widgetBigSettings.max_width,
                                widgetBigSettings.max_height, dUTA);
                    }
                    break;
            }
        }

        // Checked on its own after the branches above. The tap intent built in setupWidget arrives
        // here carrying the widget id extra.
        if(SELF_ACTION_OPEN_DEVICE.equals(intent.getAction())){
            Log.d(TAG, "onReceive() - self action decrease temperature");

            if(!intent.hasExtra(SELF_EXTRA_WIDGET_ID)) return;
            // The 0 default is never used, since the extra's presence was checked just above.
            final int widgetId = intent.getIntExtra(SELF_EXTRA_WIDGET_ID, 0);

            // give services that were just started time to come up before sending the message
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the looper of the thread that called onReceive, after timeWait ms,
                    // so freshly started services get one second before the message goes out.
                    new WidgetMessage(context).sendBigWidgetOpenDevice(widgetId);
                }
            }, timeWait);
        }

        // Dispatches the standard widget actions to onUpdate, onDeleted, onAppWidgetOptionsChanged
        // and the others; for ACTION_APPWIDGET_UPDATE this comes after the redraw above, and
        // onUpdate here only logs.
        super.onReceive(context, intent);
    }

    /**
     * Scans every running service entry (Integer.MAX_VALUE puts no cap on the list) and matches on
     * the fully qualified class name; an empty list gives false, which makes the caller start the
     * service.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        // Logs the ids only; the drawing for framework updates happens in onReceive before this
        // callback is reached.
        for(int wId : appWidgetIds){
            Log.d(TAG, "onUpdate() - widget id "+wId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted()");
        // One table handle serves the whole loop; for each removed id the stored settings row is
        // deleted first, then a removal message for that id is sent.
        WidgetBigSettingsTable table = new WidgetBigSettingsTable(context);
        for (int widgetID : appWidgetIds) {
            Log.d(TAG, "onDeleted() - delete widget id: "+widgetID);
            table.deleteByWidgetID(widgetID);
            new WidgetMessage(context).removeWidgetBig(widgetID);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        // Sizes are in dp. A key missing from the bundle reads as 0, and if setupWidget picks that
        // key as the smaller side, the dial becomes 1x1.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        WidgetMessage wm = new WidgetMessage(context);
        // The new sizes go out through WidgetMessage before the redraw; the redraw passes no
        // device, so the widget shows the empty frame until the next device broadcast.
        wm.sendBigSizeChanged(widgetId, minWidth, minHeight, maxWidth, maxHeight);

        setupWidget(context, appWidgetManager, widgetId, minWidth, minHeight, maxWidth, maxHeight, null );
    }

    /**
     * Draws the complete dial for one widget into a square ARGB bitmap and replaces the widget's
     * views with it. A null or unavailable device gives only the rounded frame, two horizontal
     * rules and the visible no_device text; a non-null unavailable device still has its name
     * drawn. The sizes are dp values, either from the launcher's options or from stored
     * WidgetBigSettings.
     */
    private void setupWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int minWidth, int minHeight, int maxWidth, int maxHeight, Device device){
        Log.d(TAG, "setupWidget()");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);


        // Prepare the Image where the dial will be drawn.

        if(context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait the launcher's actual width is the min width and its height the max
            // height; landscape uses max width and min height. Folding both cases into maxWidth
            // and minHeight lets the single expression below pick the smaller side for either
            // orientation.
            maxWidth = minWidth;
            minHeight = maxHeight;
        }

        // Convert Display Size in Pixel
        float dimen;
        // Example: portrait with minWidth 250 and maxHeight 180 gives size 180 dp; at density 2.0
        // dimen is 360 px, the value the layout examples below use.
        int size = (minHeight >= maxWidth ? maxWidth : minHeight);
        dimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());

        // Bitmap.createBitmap throws on a zero width or height. A missing size option reads as 0,
        // so without this guard such an update would throw. With it, the dial becomes a 1x1
        // bitmap.
        if (dimen == 0) dimen = 1;

        // The bitmap side truncates dimen to whole pixels, while all drawing positions below use
        // the float dimen.
        int s = (int) dimen;


        // Prepare Canvas
        Bitmap quadrante = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(quadrante);


        // Prepare Paint
        TextPaint text_paint_shadow = new TextPaint();
        text_paint_shadow.setAntiAlias(true);
        text_paint_shadow.setLinearText(true);
        text_paint_shadow.setColor(Color.WHITE);
        text_paint_shadow.setFilterBitmap(true);
        text_paint_shadow.setDither(true);
        text_paint_shadow.setTextAlign(Paint.Align.CENTER);
        text_paint_shadow.setLinearText(true);
        text_paint_shadow.setStyle(Paint.Style.STROKE);
        // Stroke width scales with the dial: 360 px gives a 3 px line for the frame and rules.
        text_paint_shadow.setStrokeWidth(dimen / 120);
        text_paint_shadow.setSubpixelText(true);
        // Every shape and text drawn with this shared paint gets the same grey shadow, 3 px blur
        // and offset 1 px right and down; the icons below imitate it with a grey copy in the same
        // color, 0xFF585858.
        text_paint_shadow.setShadowLayer(3, 1, 1, Color.rgb(88,88,88));

        // Device name on top
        if(device != null) {
            text_paint_shadow.setStyle(Paint.Style.FILL);
            // Name height is 7% of the dial, and its baseline sits at that height, so at 360 px
            // the name is 25.2 px tall and lies in the top band above the frame, whose top edge is
            // at 39.24 px.
            float textSize = 0.7f * (float) dimen / 10;
            text_paint_shadow.setTextSize(textSize);
            text_paint_shadow.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(device.name, dimen/2, textSize, text_paint_shadow);
        }

        // offset reserves 10% of the dial: half of it on each side horizontally and all of it
        // above the frame for the name; the frame square is what remains, 324 px out of 360.
        float offset = 0.1f * (float) dimen;
        float sizeSquare = (float) dimen - offset;


        // Make room for your round rect
        text_paint_shadow.setStyle(Paint.Style.STROKE);

        // At 324 px the inset is 3.24 px, so the frame runs from (21.24, 39.24) to (338.76,
        // 356.76) with a corner radius of 30 insets, 97.2 px.
        float spaceBetweenLine = sizeSquare/100;
        canvas.drawRoundRect(spaceBetweenLine +offset/2, spaceBetweenLine +offset, sizeSquare - spaceBetweenLine +offset/2, sizeSquare - spaceBetweenLine +offset, 30*spaceBetweenLine, 30*spaceBetweenLine, text_paint_shadow);

        // Only a non-null device that reports itself available gets the full readout. All
        // positions below are in tenths of the frame square (space_line), shifted by offset/2
        // horizontally and by offset vertically.
        if(device != null && device.isAvailable()) {


            // Center Line Vertical
            Path path = new Path();

            float space_line = sizeSquare / 10;
            // Rules at 2.5 and 7.5 tenths split the frame into bands for the schedule name, the
            // readings and the mode; at 360 px they lie at y 117 and 279 and run from x 50.4 to
            // 309.6. The divider at 6.3 tenths, x 222.12, separates the temperature from the icon
            // column.
            path.moveTo(offset / 2 + space_line, space_line * 7.5f + offset);
            path.lineTo(offset / 2 + space_line * 9, space_line * 7.5f + offset);
            path.moveTo(offset / 2 + space_line, space_line * 2.5f + offset);
            path.lineTo(offset / 2 + space_line * 9, space_line * 2.5f + offset);
            path.moveTo(offset / 2 + space_line * 6.3f, space_line * 2.5f + offset);
            path.lineTo(offset / 2 + space_line * 6.3f, space_line * 7.5f + offset);
            canvas.drawPath(path, text_paint_shadow);

            // Mode 0 maps to AWAY and 1 to MANUAL; any other value shows AUTO.
            String deviceMode = device.mode == 0 ? context.getString(R.string.AWAY) : device.mode == 1 ? context.getString(R.string.MANUAL) : context.getString(R.string.AUTO);

            text_paint_shadow.setStyle(Paint.Style.FILL);
            text_paint_shadow.setTextSize(1.5f*space_line);
            // Still in the default typeface, since the custom font is set only further down. The
            // mode is cut with an ellipsis at 7 tenths of the frame and centered at x = dimen/2,
            // below the lower rule.
            CharSequence mode = TextUtils.ellipsize(deviceMode, text_paint_shadow, 7*space_line, TextUtils.TruncateAt.END);
            canvas.drawText(mode, 0, mode.length(), sizeSquare/2 + offset/2, 9.1f*space_line + offset, text_paint_shadow);

            // Scheduler values 0 to 3 pick one of four titles; any other value leaves the title
            // empty.
            String title = "";
            if (device.scheduler == 0){
                title = context.getString(R.string.scheduler1);
            }else if(device.scheduler == 1){
                title = context.getString(R.string.scheduler2);
            }else if(device.scheduler == 2){
                title = context.getString(R.string.scheduler3);
            }else if(device.scheduler == 3){
                title = context.getString(R.string.scheduler4);
            }

            // The schedule title is drawn only for mode 2, the AUTO case, in the band above the
            // upper rule, ellipsized like the mode text.
            if(device.mode == 2) {
                text_paint_shadow.setTextSize(1f * space_line);
                CharSequence nameSchedule = TextUtils.ellipsize(title, text_paint_shadow, 7 * space_line, TextUtils.TruncateAt.END);
                canvas.drawText(nameSchedule, 0, nameSchedule.length(), sizeSquare / 2 + offset / 2, 2f * space_line + offset, text_paint_shadow);
            }

            //  t_ambient
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Selvitra-normal.otf");
            // The font set here stays on the shared paint for the temperature and humidity text
            // that follow.
            text_paint_shadow.setTypeface(typeface);

            text_paint_shadow.setTextSize(2.5f*space_line);
            // Same digit-to-letter rule as temperatureToString: Float.toString(22.3f) is "22.3",
            // split at the dot into "22" and "3", giving "22.D"; a whole value such as 19.0f gives
            // "19.A".
            String temperature = Float.toString(device.t_ambient);
            String[] array_temperature = temperature.split("\\.");
            String decimal_temperature = "" + array_temperature[0];

            if(array_temperature.length > 1) {
                switch (array_temperature[1].charAt(0)) {
                    case '1':
                        decimal_temperature += ".";
                        decimal_temperature += "B";
                        break;
                    case '2':
                        decimal_temperature += ".";
                        decimal_temperature += "C";
                        break;
                    case '3':
                        decimal_temperature += ".";
                        decimal_temperature += "D";
                        break;
                    case '4':
                        decimal_temperature += ".";
                        decimal_temperature += "E";
                        break;
                    case '5':
                        decimal_temperature += ".";
                        decimal_temperature += "F";
                        break;
                    case '6':
                        decimal_temperature += ".";
                        decimal_temperature += "G";
                        break;
                    case '7':
                        decimal_temperature += ".";
                        decimal_temperature += "H";
                        break;
                    case '8':
                        decimal_temperature += ".";
                        decimal_temperature += "I";
                        break;
                    case '9':
                        decimal_temperature += ".";
                        decimal_temperature += "J";
                        break;
                    default:
                        decimal_temperature += ".";
                        decimal_temperature += "A";
                }
            }
            // Centered, since the paint's alignment is still CENTER, at 3.5 tenths to the left of
            // the divider; it shares the 6.25-tenths baseline with the humidity.
            canvas.drawText(decimal_temperature, 3.5f*space_line + offset/2, 6.25f*space_line + offset, text_paint_shadow);

            text_paint_shadow.setTextSize(1.0f*space_line);

            // Humidity is printed as the raw field plus a percent sign, centered at 8.5 tenths, to
            // the right of the drop icon.
            canvas.drawText(device.humidity+"%", 8.5f*space_line + offset/2, 6.25f*space_line + offset, text_paint_shadow);

            Drawable icon_drop = context.getResources().getDrawable( R.drawable.ic_drop, null);
            // Each icon is drawn twice: first tinted grey and shifted 1 px right and down as a
            // shadow, then tinted white at the exact bounds. The drop fills a one-tenth square
            // from 6.5 to 7.5 across and 5.25 to 6.25 down, with its bottom on the temperature
            // baseline.
            icon_drop.setBounds((int)(6.5f *space_line + offset/2)+1, (int)(5.25f*space_line + offset)+1, (int)(7.5f*space_line + offset/2)+1, (int)(6.25f*space_line + offset)+1);
            icon_drop.setColorFilter(0xFF585858, PorterDuff.Mode.SRC_ATOP);
            icon_drop.draw(canvas);

            icon_drop.setBounds((int)(6.5f *space_line + offset/2), (int)(5.25f*space_line + offset), (int)(7.5f*space_line + offset/2), (int)(6.25f*space_line + offset));
            icon_drop.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            icon_drop.draw(canvas);

            Drawable icon_eco = context.getResources().getDrawable( R.drawable.ic_eco_on, null);
            icon_eco.setBounds((int)(6.5f*space_line + offset/2)+1, (int)(3.5f*space_line + offset)+1, (int)(7.5f*space_line + offset/2)+1, (int)(4.5f*space_line + offset)+1);
            icon_eco.setColorFilter(0xFF585858, PorterDuff.Mode.SRC_ATOP);
            icon_eco.draw(canvas);

            // The alpha is set only after the grey shadow copy has been drawn, so the white copy
            // alone dims to 75 of 255 when eco is off; eco 1 draws it fully opaque.
            if (device.eco == 1) {
                icon_eco.setAlpha(255);
            }else{
                icon_eco.setAlpha(75);
            }
            icon_eco.setBounds((int)(6.5f*space_line + offset/2), (int)(3.5f*space_line + offset), (int)(7.5f*space_line + offset/2), (int)(4.5f*space_line + offset));
            icon_eco.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            icon_eco.draw(canvas);

            // output relay active: flame when heating, snowflake otherwise
            if (device.output == 1) {
                Drawable icon_power;
                if (device.season == 0) {
                    icon_power = context.getResources().getDrawable(R.drawable.ic_flame, null);
                } else {
                    icon_power = context.getResources().getDrawable(R.drawable.ic_snowflake, null);
                }
                icon_power.setBounds((int)(8.25f*space_line + offset/2)+1, (int)(3.5f*space_line + offset)+1, (int)(9.25f*space_line + offset/2)+1, (int)(4.5f*space_line + offset)+1);
                icon_power.setColorFilter(0xFF585858, PorterDuff.Mode.SRC_ATOP);
                icon_power.draw(canvas);

                icon_power.setBounds((int)(8.25f*space_line + offset/2), (int)(3.5f*space_line + offset), (int)(9.25f*space_line + offset/2), (int)(4.5f*space_line + offset));
                icon_power.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                icon_power.draw(canvas);
            }


            // Hides the searching text, which is set further down on every call but shown only in
            // the other branch.
            remoteViews.setViewVisibility(R.id.no_device, View.GONE);

        }else {
            // Center Line Vertical
            Path path = new Path();

            // Null or unavailable device: only the two horizontal rules, with no divider and no
            // readings.
            float space_line = sizeSquare / 10;
            path.moveTo(offset / 2 + space_line, space_line * 7.5f + offset );
            path.lineTo(offset / 2 + space_line * 9, space_line * 7.5f + offset);
            path.moveTo(offset / 2 + space_line, space_line * 2.5f + offset );
            path.lineTo(offset / 2 + space_line * 9, space_line * 2.5f + offset);
            canvas.drawPath(path, text_paint_shadow);


            remoteViews.setViewVisibility(R.id.no_device, View.VISIBLE);
        }


        remoteViews.setImageViewBitmap(R.id.quadrante, quadrante);

        // Set on every call; the visibility chosen above decides whether it shows.
        remoteViews.setTextViewText(R.id.no_device, context.getString(R.string.searching_device));

        Intent open_device = new Intent(context, WidgetBigProvider.class);
        open_device.setAction(SELF_ACTION_OPEN_DEVICE);
        open_device.putExtra(SELF_EXTRA_WIDGET_ID, appWidgetId);
        // The widget id as request code keeps one PendingIntent per widget. Extras don't make
        // intents distinct, so with a shared code FLAG_UPDATE_CURRENT would overwrite the
        // widget-id extra in every other widget's tap intent.
        PendingIntent pending_open_device = PendingIntent.getBroadcast(context, appWidgetId, open_device, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.quadrante, pending_open_device);

        // updateAppWidget replaces the widget's previous views with this RemoteViews as a whole.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // The bitmap is recycled only after updateAppWidget has been called with the views that
        // carry it; moving this line up would pass a recycled bitmap to the update.
        quadrante.recycle();
    }

    /**
     * Renders one temperature value, converted by temperatureToString, into a fixed 200x100 px
     * bitmap and places it in the t_ambient image of the given views. It then pushes those views
     * to one widget. The bitmap size follows neither widget size nor density, while the 45sp text
     * does.
     */
    public void setTemperature(float _temperature_value, Context _context, AppWidgetManager _appWidgetManager, int _appWidgetId, RemoteViews _remoteViews){
        // Prepare Canvas
        int width_bitmap = 200;
        int height_bitmap = 100;
        Bitmap _temperature = Bitmap.createBitmap(width_bitmap, height_bitmap, Bitmap.Config.ARGB_8888);
        Canvas _canvas_temperature = new Canvas(_temperature);

        // Prepare paint temperature
        TextPaint _text_paint_temperature = new TextPaint();
        _text_paint_temperature.setColor(Color.WHITE);
        _text_paint_temperature.setStyle(Paint.Style.FILL);
        _text_paint_temperature.setAntiAlias(true);
        _text_paint_temperature.setTextAlign(Paint.Align.CENTER);
        _text_paint_temperature.setLinearText(true);

        // Convert text size (45sp) in px
        float _size_temperature = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, _context.getResources().getDisplayMetrics());

        // Truncated to whole pixels: at a scaled density of 2.0, 45sp gives 90 px.
        _text_paint_temperature.setTextSize((int) _size_temperature);

        // Calculate the position of the first line of text
        // This is simply the size of the text plus the distance from the top of the Canvas to the text
        Paint.FontMetrics fm = _text_paint_temperature.getFontMetrics();
        // The baseline is ceil(descent - ascent) minus descent, about -ascent, which puts the top
        // of the ascent at y 0. Example: ascent -80 and descent 20 give 100 - 20 = 80, drawn at 90
        // with the 10 px margin added below. These metrics are read before the custom typeface is
        // set, so they belong to the default face.
        int text_y = (int) Math.ceil(fm.descent-fm.ascent);
        text_y = (int) (text_y - fm.descent);

        Typeface typeface = Typeface.createFromAsset(_context.getAssets(), "fonts/Selvitra-normal.otf");
        _text_paint_temperature.setAntiAlias(true);
        _text_paint_temperature.setSubpixelText(true);
        _text_paint_temperature.setTypeface(typeface);
        _text_paint_temperature.setShadowLayer(3, 1, 1, Color.rgb(88,88,88));

        // x 100 with CENTER alignment centers the text in the 200 px width.
        _canvas_temperature.drawText(temperatureToString(_temperature_value), 100, text_y+10, _text_paint_temperature);

        _remoteViews.setImageViewBitmap(R.id.t_ambient, _temperature);
        _appWidgetManager.updateAppWidget(_appWidgetId, _remoteViews);
        // Recycled after updateAppWidget, for the same reason as in setupWidget.
        _temperature.recycle();
    }

    /**
     * onReceive calls this for each id of this provider on a framework update.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int mAppWidgetId) {
        Log.d(TAG, "update widget()");
        // The sizes come from the options the launcher reported for this widget. A null device
        // draws the empty frame until a device broadcast redraws it.
        Bundle options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        setupWidget(context, appWidgetManager, mAppWidgetId,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT), null);
    }

    /**
     * For each listed widget, builds a fresh RemoteViews that shows the name, the controls and the
     * temperature image and hides the spinner and the searching text. The ambient temperature is
     * then drawn, and setTemperature makes the updateAppWidget call. Since updateAppWidget
     * replaces the previous views, only what is set here plus the layout's defaults remain; an
     * empty list updates nothing.
     */
    public void onUpdateDeviceTambient(Device device, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.GONE);
            views.setViewVisibility(R.id.no_device, View.GONE);
            views.setViewVisibility(R.id.increase, View.VISIBLE);
            views.setViewVisibility(R.id.decrease, View.VISIBLE);
            views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
            setTemperature(device.t_ambient, context, appWidgetManager, widgetID, views);
        }
    }

    /**
     * Same visible state as onUpdateDeviceTambient, but the image shows the set point t_set
     * instead of the ambient reading.
     */
    public void onUpdateDeviceTset(Device device, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.GONE);
            views.setViewVisibility(R.id.no_device, View.GONE);
            views.setViewVisibility(R.id.increase, View.VISIBLE);
            views.setViewVisibility(R.id.decrease, View.VISIBLE);
            views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
            setTemperature(device.t_set, context, appWidgetManager, widgetID, views);
        }
    }

    /**
     * Busy state while a new set point is pending: the spinner shows, the buttons leave the layout
     * with GONE, and the temperature image is hidden with INVISIBLE so it keeps its space. No
     * bitmap is drawn, so the update is sent here directly.
     */
    public void onUpdateStatusToSettingTemperature(Device device, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.VISIBLE);
            views.setViewVisibility(R.id.no_device, View.GONE);
            views.setViewVisibility(R.id.increase, View.GONE);
            views.setViewVisibility(R.id.decrease, View.GONE);
            views.setViewVisibility(R.id.t_ambient, View.INVISIBLE);
            appWidgetManager.updateAppWidget(widgetID, views);
        }
    }

    /**
     * Same views as onUpdateDeviceTset, but the image shows the temperature argument; the device
     * supplies only the name.
     */
    public void onUpdateDeviceSettingTemperature(Device device, float temperature, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.GONE);
            views.setViewVisibility(R.id.no_device, View.GONE);
            views.setViewVisibility(R.id.increase, View.VISIBLE);
            views.setViewVisibility(R.id.decrease, View.VISIBLE);
            views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
            setTemperature(temperature, context, appWidgetManager, widgetID, views);
        }
    }

    /**
     * Shows the searching text and hides the buttons and the temperature with INVISIBLE, which
     * keeps their space. The ambient temperature is still rendered into the hidden image through
     * setTemperature, which also sends the update.
     */
    public void onUpdateDeviceNotAvailable(Device device, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.GONE);
            views.setViewVisibility(R.id.no_device, View.VISIBLE);
            views.setViewVisibility(R.id.increase, View.INVISIBLE);
            views.setViewVisibility(R.id.decrease, View.INVISIBLE);
            views.setViewVisibility(R.id.t_ambient, View.INVISIBLE);
            setTemperature(device.t_ambient, context, appWidgetManager, widgetID, views);
        }
    }

    /**
     * Same views as onUpdateDeviceSettingTemperature: the name comes from the device and the image
     * from the temperature argument.
     */
    public void onUpdateDeviceTsetTemporary(Device device, float temperature, ArrayList<WidgetBigSettings> widgetSettingsArrayList, AppWidgetManager appWidgetManager, Context context){
        for(WidgetBigSettings widgetBigSettings : widgetSettingsArrayList) {
            int widgetID = widgetBigSettings.widgetID;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
            views.setTextViewText(R.id.name, device.name);
            views.setViewVisibility(R.id.spinner, View.GONE);
            views.setViewVisibility(R.id.no_device, View.GONE);
            views.setViewVisibility(R.id.increase, View.VISIBLE);
            views.setViewVisibility(R.id.decrease, View.VISIBLE);
            views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
            setTemperature(temperature, context, appWidgetManager, widgetID, views);
        }
    }

    // Maps the first decimal digit to the glyph letter used by the Selvitra font
    private String temperatureToString(float temperature) {
        // String.valueOf gives the shortest decimal form, so 21.5f becomes "21.5", splits into
        // "21" and "5", and yields "21.F". A negative value keeps its sign, -3.5f giving "-3.F".
        // Only the first decimal digit counts: 21.56f also gives "21.F".
        String[] array_temperature = String.valueOf(temperature).split("\\.");
        String decimal_temperature = "" + array_temperature[0];

        // A single part occurs only for forms without a dot, such as "NaN" or "Infinity", which
        // come back unchanged. Digit 0 and any non-digit after the dot, as in "1.0E7", fall to the
        // default case, giving "1.A".
        if(array_temperature.length > 1) {
            switch (array_temperature[1].charAt(0)) {
                case '1':
                    decimal_temperature += ".";
                    decimal_temperature += "B";
                    break;
                case '2':
                    decimal_temperature += ".";
                    decimal_temperature += "C";
                    break;
                case '3':
                    decimal_temperature += ".";
                    decimal_temperature += "D";
                    break;
                case '4':
                    decimal_temperature += ".";
                    decimal_temperature += "E";
                    break;
                case '5':
                    decimal_temperature += ".";
                    decimal_temperature += "F";
                    break;
                case '6':
                    decimal_temperature += ".";
                    decimal_temperature += "G";
                    break;
                case '7':
                    decimal_temperature += ".";
                    decimal_temperature += "H";
                    break;
                case '8':
                    decimal_temperature += ".";
                    decimal_temperature += "I";
                    break;
                case '9':
                    decimal_temperature += ".";
                    decimal_temperature += "J";
                    break;
                default:
                    decimal_temperature += ".";
                    decimal_temperature += "A";
            }
        }
        return decimal_temperature;
    }
}
