/*
 * Drives a home-screen thermostat widget whose state arrives as broadcasts and whose plus and
 * minus buttons send broadcasts back out. Each received broadcast first starts any of five app
 * services that are not running, then goes one of three ways: platform update requests,
 * device-state messages carrying a Device and a list of WidgetLightSettings, or button taps. Each
 * device-state handler builds a fresh RemoteViews per listed widget, sets which views are visible,
 * and usually hands off to setTemperature. setTemperature draws the value into a bitmap,
 * re-attaches the button intents and pushes the layout to the widget manager.
 */
package com.selvitra.thermostat.widget.light;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.ServicesManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;
import com.selvitra.thermostat.widget.WidgetMessage;

import java.util.ArrayList;

public class WidgetLightProvider extends AppWidgetProvider {

  private static String TAG = "WidgetProvider";
  private static final String SELF_RECEIVER_PROVIDER = "com.selvitra.xilon.widget.light.receiver.self.provider";
  private static final String SELF_EXTRA_WIDGET_ID = "widget_id";
  /**
   * Action strings for the button broadcasts; setupWidget and setTemperature put them on explicit
   * intents back to this class, and onReceive matches them to tell the two buttons apart.
   */
  private static final String SELF_ACTION_DECREASE_TEMPERATURE = "decrease_temperature";
  private static final String SELF_ACTION_INCREASE_TEMPERATURE = "increase_temperature";
  private static final String SELF_EXTRA_ACTION = "extra_action";


  /**
   * Runs for every broadcast, including platform ones, so the service checks below happen on each
   * tap and each state message, not just at install.
   */
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive()");

    // Each service is started only when isMyServiceRunning finds no running service with the same
    // class name.
    if (!isMyServiceRunning(context, ServerService.class)) {
      context.startService(new Intent(context, ServerService.class));
    }
    if (!isMyServiceRunning(context, BluetoothService.class)) {
      context.startService(new Intent(context, BluetoothService.class));
    }
    if (!isMyServiceRunning(context, WidgetService.class)) {
      context.startService(new Intent(context, WidgetService.class));
    }
    if (!isMyServiceRunning(context, ServicesManager.class)) {
      context.startService(new Intent(context, ServicesManager.class));
    }
    if (!isMyServiceRunning(context, ConnectService.class)) {
      context.startService(new Intent(context, ConnectService.class));
    }


    String action = intent.getAction();
    // On a platform update, every widget instance of this provider is refreshed, found by asking
    // the manager for all ids bound to this component.
    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
      Log.d(TAG, "ACTION_APPWIDGET_UPDATE");

      ComponentName widgetProvider = new ComponentName(context.getPackageName(), getClass().getName());
      AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
      int[] widgetIds = appWidgetMgr.getAppWidgetIds(widgetProvider);
      for (int widgetId : widgetIds) {
        updateWidget(context, appWidgetMgr, widgetId);
      }

    } else if ("com.selvitra.xilon.widget.message.receiver.widget.light.provider".equals(action)) {

      // Without the action extra the method returns here, so super.onReceive is skipped for this
      // broadcast.
      if (!intent.hasExtra("action")) {
        return;
      }

      // Each case acts only when its required extras are present; when an extra is missing the
      // broadcast is dropped without a change, and only the setting-temperature case logs an
      // error.
      switch (intent.getStringExtra("action")) {
        case "com.selvitra.xilon.widget.message.extra.action.update.device.t.ambient":
          if (intent.hasExtra("device") && intent.hasExtra("widget_settings")) {
            onUpdateDeviceTambient((Device) intent.getParcelableExtra("device"),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          }
          break;

        case "com.selvitra.xilon.widget.message.extra.action.update.device.t.set":
          Log.d(TAG, "onReceive() - update device t_set");
          if (intent.hasExtra("device") && intent.hasExtra("widget_settings")) {
            onUpdateDeviceTset((Device) intent.getParcelableExtra("device"),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          }
          break;

        case "com.selvitra.xilon.widget.message.extra.action.update.device.setting.temperature":
          Log.d(TAG, "onReceive() - update device t_set");
          if (intent.hasExtra("device") &&
                  intent.hasExtra("widget_settings") &&
                  intent.hasExtra("temperature")) {
            // The -1 default is never used, because the temperature extra was checked above.
            onUpdateDeviceSettingTemperature((Device) intent.getParcelableExtra("device"),
                    intent.getFloatExtra("temperature", -1),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          } else {
            Log.e(TAG, "onReceive() - update device t_set no EXTRA");
          }
          break;

        case "com.selvitra.xilon.widget.message.extra.action.update.device.not.available":
          Log.d(TAG, "onReceive() - update device not available");
          if (intent.hasExtra("device") && intent.hasExtra("widget_settings")) {
            onUpdateDeviceNotAvailable((Device) intent.getParcelableExtra("device"),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          }
          break;


        case "com.selvitra.xilon.widget.message.extra.action.update.to.t.set.temporary":
          Log.d(TAG, "onReceive() - update status to t_set temporary");
          if (intent.hasExtra("device") &&
                  intent.hasExtra("widget_settings") &&
                  intent.hasExtra("temperature")) {
            onUpdateDeviceTsetTemporary((Device) intent.getParcelableExtra("device"),
                    intent.getFloatExtra("temperature", 0.0f),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          }
          break;

        case "com.selvitra.xilon.widget.message.extra.action.update.to.setting.temperature":
          Log.d(TAG, "onReceive() - update status to setting temperature");
          if (intent.hasExtra("device") && intent.hasExtra("widget_settings")) {
            onUpdateStatusToSettingTemperature((Device) intent.getParcelableExtra("device"),
                    intent.getParcelableArrayListExtra("widget_settings"),
                    AppWidgetManager.getInstance(context),
                    context);
          }
          break;
      }

    } else if (SELF_ACTION_DECREASE_TEMPERATURE.equals(action)) {
      Log.d(TAG, "onReceive() - self action decrease temperature");
      // The widget id comes from the extra that setupWidget and setTemperature put on the button
      // intent, so a tap is forwarded for the exact widget instance pressed.
      if (!intent.hasExtra(SELF_EXTRA_WIDGET_ID)) {
        return;
      }
      int widgetId = intent.getIntExtra(SELF_EXTRA_WIDGET_ID, 0);
      WidgetMessage widgetMessage = new WidgetMessage(context);
      widgetMessage.sendLightWidgetDecreaseTemperature(widgetId);

    } else if (SELF_ACTION_INCREASE_TEMPERATURE.equals(action)) {
      Log.d(TAG, "onReceive() - self action increase temperature");
      if (!intent.hasExtra(SELF_EXTRA_WIDGET_ID)) {
        return;
      }
      int widgetId = intent.getIntExtra(SELF_EXTRA_WIDGET_ID, 0);
      WidgetMessage widgetMessage = new WidgetMessage(context);
      widgetMessage.sendLightWidgetIncreaseTemperature(widgetId);
    }
    // The base class dispatches platform actions to onUpdate, onDeleted and the other callbacks.
    // For an update broadcast, the loop above and onUpdate therefore both refresh the same
    // widgets.
    super.onReceive(context, intent);
  }

  /**
   * Matches by fully qualified class name against the service list from ActivityManager, asking
   * for up to Integer.MAX_VALUE entries so no running service is cut off.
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

  /**
   * For each new or refreshed widget, setupWidget puts it into the "searching" state with a blank
   * 0.0 reading until a device message arrives.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
    Log.d(TAG, "onUpdate()");
    for (int widgetId : widgetIds) {
      Log.d(TAG, "onUpdate() - widget id " + widgetId);
      updateWidget(context, appWidgetManager, widgetId);
      setupWidget(context, appWidgetManager, widgetId);
    }
    super.onUpdate(context, appWidgetManager, widgetIds);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    Log.d(TAG, "onDeleted()");

    // delete settings
    WidgetLightSettingsTable widgetLightSettingsTable = new WidgetLightSettingsTable(context);
    // Each removed widget loses its stored settings row, and the widget message layer is told to
    // stop tracking that id.
    for (int appWidgetId : appWidgetIds) {
      Log.d(TAG, "onDeleted() - delete widget id: " + appWidgetId);
      widgetLightSettingsTable.deleteByWidgetID(appWidgetId);

      WidgetMessage widgetMessage = new WidgetMessage(context);
      widgetMessage.removeWidgetLight(appWidgetId);

    }

  }

  /**
   * Builds the initial layout: name cleared, searching text shown, buttons and reading hidden.
   */
  private void setupWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
    Log.d(TAG, "setupWidget()");

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);

    Intent decreaseTemp = new Intent(context, WidgetLightProvider.class);
    decreaseTemp.setAction(SELF_ACTION_DECREASE_TEMPERATURE);
    decreaseTemp.putExtra(SELF_EXTRA_WIDGET_ID, widgetId);
    // The request code is the widget id, so each widget keeps its own PendingIntent and extra. The
    // increase and decrease intents share that code but differ in action, so they stay distinct
    // too.
    PendingIntent decreasePendingIntent = PendingIntent.getBroadcast(context, widgetId, decreaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.decrease, decreasePendingIntent);

    Intent increaseTemp = new Intent(context, WidgetLightProvider.class);
    increaseTemp.setAction(SELF_ACTION_INCREASE_TEMPERATURE);
    increaseTemp.putExtra(SELF_EXTRA_WIDGET_ID, widgetId);
    PendingIntent increasePendingIntent = PendingIntent.getBroadcast(context, widgetId, increaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.increase, increasePendingIntent);

    views.setTextViewText(R.id.name, "");
    views.setTextViewText(R.id.no_device, context.getString(R.string.searching_device));
    views.setViewVisibility(R.id.spinner, View.GONE);
    views.setViewVisibility(R.id.no_device, View.VISIBLE);
    views.setViewVisibility(R.id.increase, View.INVISIBLE);
    views.setViewVisibility(R.id.decrease, View.INVISIBLE);
    views.setViewVisibility(R.id.t_ambient, View.INVISIBLE);
    // This first push shows the searching state at once; setTemperature then pushes the same views
    // again with the 0.0 bitmap added.
    appWidgetManager.updateAppWidget(widgetId, views);

    setTemperature(0.0f, context, appWidgetManager, widgetId, views, Color.WHITE);


  }

  /**
   * Keeps the integer part as printed and turns only the first digit after the decimal point into
   * a letter, '0' to 'A' up to '9' to 'J'. For example, 21.5f prints as "21.5" and becomes "21.F",
   * and -3.2f becomes "-3.C".
   */
  private String temperatureToString(float t) {
    String[] temp = String.valueOf(t).split("\\.");
    String string = "" + temp[0];
    if (temp.length > 1) {
      switch (temp[1].charAt(0)) {
        // Any unexpected first character falls through to the '0' branch and yields ".A".
        default:
        case '0':
          string += ".A";
          break;
        case '1':
          string += ".B";
          break;
        case '2':
          string += ".C";
          break;
        case '3':
          string += ".D";
          break;
        case '4':
          string += ".E";
          break;
        case '5':
          string += ".F";
          break;
        case '6':
          string += ".G";
          break;
        case '7':
          string += ".H";
          break;
        case '8':
          string += ".I";
          break;
        case '9':
          string += ".J";
          break;
      }
    }
    return string;
  }

  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

  }

  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {

  }

  public void onEnabled(Context context) {

  }

  public void onDisabled(Context context) {

  }


  /**
   * Renders the temperature into a 200x100 ARGB bitmap, puts it in the reading view and pushes the
   * whole RemoteViews. Callers pass white for ambient readings and the opaque 0xFFA9D83A color for
   * set-point values.
   */
  public void setTemperature(float temprature,
                             Context context,
                             AppWidgetManager widgetManager,
                             int widgetId,
                             RemoteViews views,
                             int color) {
    int w = 200;
    int h = 100;

    Bitmap mb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(mb);
    TextPaint tp = new TextPaint();
    tp.setColor(color);
    tp.setStyle(Paint.Style.FILL);
    tp.setAntiAlias(true);
    tp.setTextAlign(Paint.Align.CENTER);
    tp.setLinearText(true);

    int size = 45;
    // The font metrics are read at 45sp scaled by display density. The size used for drawing is
    // then set to a fixed 90 pixels, which does not depend on density.
    tp.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics()));

    Paint.FontMetrics fm = tp.getFontMetrics();
    int taLineHeight   = (int)Math.ceil(fm.descent - fm.ascent);
    int taLineOverlap  = (int)fm.descent;

    tp.setTextSize(90.0f);

    String appFontPath = "fonts/Selvitra-normal.otf";
    // The typeface is loaded from the app assets on every call, so each redraw reads the font file
    // again.
    Typeface tf = Typeface.createFromAsset(context.getAssets(), appFontPath);
    tp.setAntiAlias(true);
    tp.setSubpixelText(true);
    tp.setTypeface(tf);
    tp.setShadowLayer(3, 1, 1, Color.rgb(0x58, 0x58, 0x58));

    String text = temperatureToString(temprature);

    // The text is centered horizontally because align is CENTER and x is half the width, 100. The
    // baseline sits at y=90, leaving 10 pixels below it for descenders and the shadow.
    canvas.drawText(text, mb.getWidth()/2, 90, tp);

    views.setImageViewBitmap(R.id.t_ambient, mb);

    // Every handler builds a new RemoteViews, and updateAppWidget replaces the widget's whole view
    // set, so the button intents are set again here; otherwise the buttons would stop responding.
    Intent decreaseTemp = new Intent(context, WidgetLightProvider.class);
    decreaseTemp.setAction(SELF_ACTION_DECREASE_TEMPERATURE);
    decreaseTemp.putExtra(SELF_EXTRA_WIDGET_ID, widgetId);
    PendingIntent decreasePendingIntent = PendingIntent.getBroadcast(context, widgetId, decreaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.decrease, decreasePendingIntent);

    Intent increaseTemp = new Intent(context, WidgetLightProvider.class);
    increaseTemp.setAction(SELF_ACTION_INCREASE_TEMPERATURE);
    increaseTemp.putExtra(SELF_EXTRA_WIDGET_ID, widgetId);
    PendingIntent increasePendingIntent = PendingIntent.getBroadcast(context, widgetId, increaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.increase, increasePendingIntent);

    widgetManager.updateAppWidget(widgetId, views);

    // The bitmap is recycled right after the update call, once RemoteViews has taken it.
    mb.recycle();
  }


  /**
   * Shows the device name and its ambient temperature in white with both buttons available, once
   * for each widget bound to this device.
   */
  public void onUpdateDeviceTambient(Device device, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.GONE);
      views.setViewVisibility(R.id.no_device, View.GONE);
      views.setViewVisibility(R.id.increase, View.VISIBLE);
      views.setViewVisibility(R.id.decrease, View.VISIBLE);
      views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
      setTemperature(device.t_ambient, context, appWidgetManager, widgetId, views, Color.WHITE);
    }
  }

  /**
   * Same layout as the ambient state, but the value drawn is the device set point, in the
   * set-point color.
   */
  public void onUpdateDeviceTset(Device device, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.GONE);
      views.setViewVisibility(R.id.no_device, View.GONE);
      views.setViewVisibility(R.id.increase, View.VISIBLE);
      views.setViewVisibility(R.id.decrease, View.VISIBLE);
      views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
      setTemperature(device.t_set, context, appWidgetManager, widgetId, views, 0xFFA9D83A);
    }
  }

  /**
   * Shows a progress spinner while a new temperature is being applied. The buttons are GONE and
   * the reading is hidden, and setTemperature is not called, so this update carries no click
   * intents.
   */
  public void onUpdateStatusToSettingTemperature(Device device, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.VISIBLE);
      views.setViewVisibility(R.id.no_device, View.GONE);
      views.setViewVisibility(R.id.increase, View.GONE);
      views.setViewVisibility(R.id.decrease, View.GONE);
      views.setViewVisibility(R.id.t_ambient, View.INVISIBLE);
      appWidgetManager.updateAppWidget(widgetId, views);
    }
  }

  /**
   * Draws the temperature from the broadcast extra, not a field of the device, in the set-point
   * color, with the buttons enabled.
   */
  public void onUpdateDeviceSettingTemperature(Device device, float temperature, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    Log.e("XXXX", "asdasd");
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.GONE);
      views.setViewVisibility(R.id.no_device, View.GONE);
      views.setViewVisibility(R.id.increase, View.VISIBLE);
      views.setViewVisibility(R.id.decrease, View.VISIBLE);
      views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
      setTemperature(temperature, context, appWidgetManager, widgetId, views, 0xFFA9D83A);
    }
  }

  /**
   * Shows the "not available" text with the reading and buttons hidden. The ambient value is still
   * drawn into the hidden view through setTemperature, so the button intents stay attached.
   */
  public void onUpdateDeviceNotAvailable(Device device, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.GONE);
      views.setViewVisibility(R.id.no_device, View.VISIBLE);
      views.setViewVisibility(R.id.increase, View.INVISIBLE);
      views.setViewVisibility(R.id.decrease, View.INVISIBLE);
      views.setViewVisibility(R.id.t_ambient, View.INVISIBLE);
      setTemperature(device.t_ambient, context, appWidgetManager, widgetId, views, Color.WHITE);
    }
  }

  /**
   * Shows a provisional set point passed in by the caller, in the set-point color, with the
   * buttons still usable for more steps.
   */
  public void onUpdateDeviceTsetTemporary(Device device, float t_set, ArrayList<WidgetLightSettings> widgetLightSettings, AppWidgetManager appWidgetManager, Context context) {
    for (WidgetLightSettings settings : widgetLightSettings) {
      int widgetId = settings.widgetID;
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_light_layout);
      views.setTextViewText(R.id.name, device.name);
      views.setViewVisibility(R.id.spinner, View.GONE);
      views.setViewVisibility(R.id.no_device, View.GONE);
      views.setViewVisibility(R.id.increase, View.VISIBLE);
      views.setViewVisibility(R.id.decrease, View.VISIBLE);
      views.setViewVisibility(R.id.t_ambient, View.VISIBLE);
      setTemperature(t_set, context, appWidgetManager, widgetId, views, 0xFFA9D83A);
    }
  }
}
