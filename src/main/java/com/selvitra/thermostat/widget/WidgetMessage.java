/*
 * Builds app-internal broadcasts between the thermostat code, the light and big home-screen widget
 * providers, and a widget service receiver. Each public method starts a fresh Bundle in the shared
 * extras field and puts an EXTRA_ACTION string plus that message's payload into it. It then hands
 * off to one of three private senders, which wrap the bundle in an Intent whose action names the
 * target receiver, limited to this app's package. Device-state updates reach a provider only while
 * the screen is interactive and the settings list is not empty; widget lifecycle, resize and
 * button messages always go to the service. Because extras is one field overwritten by every call,
 * each call must finish sending before another call on the same instance replaces it.
 */
package com.selvitra.thermostat.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.widget.big.WidgetBigSettings;
import com.selvitra.thermostat.widget.light.WidgetLightSettings;

import java.util.ArrayList;

public class WidgetMessage {

    /** Message Receiver */
    public static final String RECEIVER_WIDGET_LIGHT_PROVIDER = "com.selvitra.xilon.widget.message.receiver.widget.light.provider";
    public static final String RECEIVER_WIDGET_BIG_PROVIDER = "com.selvitra.xilon.widget.message.receiver.widget.big.provider";
    public static final String RECEIVER_WIDGET_SERVICE = "com.selvitra.xilon.widget.message.receiver.widget.service";

    /**
     * Codes sent under EXTRA_WIDGET_TYPE so the service can tell which kind of widget a request
     * came from; in this class temperature steps always carry LIGHT and open-device always carries
     * BIG.
     */
    public static final int EXTRA_WIDGET_TYPE_LIGHT = 0;
    public static final int EXTRA_WIDGET_TYPE_BIG = 1;

    /** Message Extras */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_WIDGET_TYPE = "widget_type";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_TEMPERATURE = "temperature";
    public static final String EXTRA_WIDGET_ID = "widget_id";
    public static final String EXTRA_WIDGET_SETTINGS = "widget_settings";
    public static final String EXTRA_MIN_WIDTH = "min_width";
    public static final String EXTRA_MIN_HEIGHT = "min_height";
    public static final String EXTRA_MAX_WIDTH = "max_width";
    public static final String EXTRA_MAX_HEIGHT = "max_height";

    /** Extras Action */
    public static final String EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT = "com.selvitra.xilon.widget.message.extra.action.update.device.t.ambient";
    /**
     * Light and big updates reuse the same action values; the receiver action set by
     * sendToWidgetLight or sendToWidgetBig is what tells them apart.
     */
    public static final String EXTRA_ACTION_UPDATE_DEVICE_T_SET = "com.selvitra.xilon.widget.message.extra.action.update.device.t.set";
    public static final String EXTRA_ACTION_UPDATE_DEVICE_SETTING_TEMPERATURE = "com.selvitra.xilon.widget.message.extra.action.update.device.setting.temperature";
    public static final String EXTRA_ACTION_UPDATE_TO_T_SET_TEMPORARY = "com.selvitra.xilon.widget.message.extra.action.update.to.t.set.temporary";
    public static final String EXTRA_ACTION_UPDATE_TO_SETTING_TEMPERATURE = "com.selvitra.xilon.widget.message.extra.action.update.to.setting.temperature";
    public static final String EXTRA_ACTION_UPDATE_TO_NOT_AVAILABLE= "com.selvitra.xilon.widget.message.extra.action.update.device.not.available";

    public static final String EXTRA_ACTION_ADD_WIDGET_LIGHT = "com.selvitra.xilon.widget.message.extra.action.add.widget.light";
    public static final String EXTRA_ACTION_REMOVE_WIDGET_LIGHT = "com.selvitra.xilon.widget.message.extra.action.remove.widget.light";
    public static final String EXTRA_ACTION_INCREASE_TEMPERATURE = "com.selvitra.xilon.widget.message.extra.action.increase.temperature";
    public static final String EXTRA_ACTION_DECREASE_TEMPERATURE = "com.selvitra.xilon.widget.message.extra.action.decrease.temperature";

    public static final String EXTRA_ACTION_ADD_WIDGET_BIG = "com.selvitra.xilon.widget.message.extra.action.add.widget.big";
    public static final String EXTRA_ACTION_REMOVE_WIDGET_BIG = "com.selvitra.xilon.widget.message.extra.action.remove.widget.big";
    public static final String EXTRA_ACTION_SIZE_CHANGED_WIDGET_BIG = "com.selvitra.xilon.widget.message.extra.action.size.changed.widget.big";
    public static final String EXTRA_ACTION_OPEN_DEVICE = "com.selvitra.xilon.widget.message.extra.action.open.device";

    /**
     * The message being assembled: a public method replaces it with a new Bundle and fills it,
     * then the private sender adds to it and sends it, so keys such as EXTRA_TEMPERATURE from an
     * earlier message are never carried into the next one.
     */
    private Bundle extras;
    private Context context;

    /**
     * The context supplies the PowerManager, the package name used to restrict delivery, and
     * sendBroadcast itself; the configure activity passes its application context.
     */
    public WidgetMessage(Context context){
        this.context = context;
    }

    /**
     * Lets one instance be reused with a different context; later sends use whichever context was
     * set last.
     */
    public void setContext(Context context){
        this.context = context;
    }


    public void sendLightDeviceUpdateTambient(Device device, ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetLight(device, widgetLightSettings);
    }

    public void sendLightDeviceUpdateTset(Device device,ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_DEVICE_T_SET);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetLight(device, widgetLightSettings);
    }

    /**
     * Unlike the plain device updates, this message also carries the temporary target as a float
     * under EXTRA_TEMPERATURE, next to the device.
     */
    public void sendLightUpdateToTsetTemporary(Device device, float temperature,ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_TO_T_SET_TEMPORARY);
        extras.putParcelable(EXTRA_DEVICE, device);
        extras.putFloat(EXTRA_TEMPERATURE, temperature);
        sendToWidgetLight(device, widgetLightSettings);
    }

    public void sendLightUpdateToSettingTemperature(Device device,ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_TO_SETTING_TEMPERATURE);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetLight(device, widgetLightSettings);
    }

    /**
     * Same payload shape as the temporary update, a device plus a float under EXTRA_TEMPERATURE,
     * but with its own action so the provider can treat the two differently.
     */
    public void sendLightDeviceUpdateSettingTemperature(Device device, float temperature,ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_DEVICE_SETTING_TEMPERATURE);
        extras.putParcelable(EXTRA_DEVICE, device);
        extras.putFloat(EXTRA_TEMPERATURE, temperature);
        sendToWidgetLight(device, widgetLightSettings);
    }

    public void sendLightDeviceUpdateNotAvailable(Device device,ArrayList<WidgetLightSettings> widgetLightSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_TO_NOT_AVAILABLE);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetLight(device, widgetLightSettings);
    }

    /**
     * Final step for every light update: adds the settings list to the prepared extras and
     * broadcasts to the light provider.
     */
    private void sendToWidgetLight(Device device, ArrayList<WidgetLightSettings> widgetLightSettings){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //if the screen is off doesn't do anything
        if(!pm.isInteractive()){
            return;
        }
        // With an empty list no light widget would need redrawing, so nothing is sent.
        if(widgetLightSettings.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(RECEIVER_WIDGET_LIGHT_PROVIDER);
            // Restricting the intent to this package keeps the device data from being delivered to
            // receivers in other apps.
            intent.setPackage(context.getPackageName());
            // The provider gets the full list under EXTRA_WIDGET_SETTINGS to learn which widget
            // ids to redraw for this device.
            extras.putParcelableArrayList(EXTRA_WIDGET_SETTINGS, widgetLightSettings);
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Big-widget counterpart of the light not-available update; the same action value is sent,
     * only to the big provider.
     */
    public void sendBigDeviceUpdateNotAvailable(Device device, ArrayList<WidgetBigSettings> widgetBigSettings) {
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_TO_NOT_AVAILABLE);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetBig(device, widgetBigSettings);
    }

    public void sendBigDeviceUpdateTambient(Device device, ArrayList<WidgetBigSettings> widgetBigSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetBig(device, widgetBigSettings);
    }

    public void sendBigDeviceUpdateTset(Device device,ArrayList<WidgetBigSettings> widgetBigSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_UPDATE_DEVICE_T_SET);
        extras.putParcelable(EXTRA_DEVICE, device);
        sendToWidgetBig(device, widgetBigSettings);
    }

    /**
     * Same gating as sendToWidgetLight, screen interactive and non-empty list, but the broadcast
     * goes to the big provider with WidgetBigSettings entries.
     */
    private void sendToWidgetBig(Device device, ArrayList<WidgetBigSettings> widgetBigSettings){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //if the screen is off doesn't do anything
        if(!pm.isInteractive()){
            return;
        }
        if(widgetBigSettings.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(RECEIVER_WIDGET_BIG_PROVIDER);
            intent.setPackage(context.getPackageName());
            extras.putParcelableArrayList(EXTRA_WIDGET_SETTINGS, widgetBigSettings);
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends the whole settings parcelable, not just an id, so the service learns the widget id and
     * its bound device in one message.
     */
    public void addWidgetLight(WidgetLightSettings widgetSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_ADD_WIDGET_LIGHT);
        extras.putParcelable(EXTRA_WIDGET_SETTINGS, widgetSettings);
        sendToService();
    }

    /**
     * Removal needs only the widget id; the service is expected to look up the rest itself.
     */
    public void removeWidgetLight(int widgetId){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_REMOVE_WIDGET_LIGHT);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        sendToService();
    }

    /**
     * Sent when a light widget's increase control is used; the service receives only the widget id
     * and type, not a device or a temperature.
     */
    public void sendLightWidgetIncreaseTemperature(int widgetId){
        sendIncreaseTemperature(widgetId, WidgetMessage.EXTRA_WIDGET_TYPE_LIGHT);
    }

    /**
     * Shared by every increase request; only the widget type varies between callers, so the
     * service can handle light and big widgets through one action.
     */
    private void sendIncreaseTemperature(int widgetId, int widgetType) {
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_INCREASE_TEMPERATURE);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        extras.putInt(EXTRA_WIDGET_TYPE, widgetType);
        sendToService();
    }

    public void sendLightWidgetDecreaseTemperature(int widgetId){
        sendDecreaseTemperature(widgetId, WidgetMessage.EXTRA_WIDGET_TYPE_LIGHT);
    }

    /**
     * Mirror of sendIncreaseTemperature with the decrease action, same id and type keys.
     */
    private void sendDecreaseTemperature(int widgetId, int widgetType) {
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_DECREASE_TEMPERATURE);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        extras.putInt(EXTRA_WIDGET_TYPE, widgetType);
        sendToService();
    }

    /**
     * Big-widget counterpart of addWidgetLight; the configure activity calls it right after saving
     * the settings row.
     */
    public void addWidgetBig(WidgetBigSettings widgetSettings){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_ADD_WIDGET_BIG);
        extras.putParcelable(EXTRA_WIDGET_SETTINGS, widgetSettings);
        sendToService();
    }

    public void removeWidgetBig(int widgetId){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_REMOVE_WIDGET_BIG);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        sendToService();
    }

    /**
     * Forwards the four size bounds unchanged under separate keys; no checking is done here, so a
     * max smaller than its min reaches the service as given.
     */
    public void sendBigSizeChanged(int widgetId, int minWidth, int minHeight, int maxWidth, int maxHeight){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_SIZE_CHANGED_WIDGET_BIG);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        extras.putInt(EXTRA_MIN_WIDTH, minWidth);
        extras.putInt(EXTRA_MIN_HEIGHT, minHeight);
        extras.putInt(EXTRA_MAX_WIDTH, maxWidth);
        extras.putInt(EXTRA_MAX_HEIGHT, maxHeight);
        sendToService();
    }

    /**
     * The type is fixed to BIG here, so the service can route an open-device request by widget
     * kind together with the id.
     */
    public void sendBigWidgetOpenDevice(int widgetId){
        extras = new Bundle();
        extras.putString(EXTRA_ACTION, EXTRA_ACTION_OPEN_DEVICE);
        extras.putInt(EXTRA_WIDGET_TYPE, WidgetMessage.EXTRA_WIDGET_TYPE_BIG);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        sendToService();
    }

    /**
     * Unlike the provider senders, this path never checks the screen state or the payload, so add,
     * remove, resize and button messages are always broadcast.
     */
    private void sendToService(){
        Intent intent = new Intent();
        intent.setAction(RECEIVER_WIDGET_SERVICE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

}
