/*
 * Holds one widget's binding to a device (row id, widget id, device id) along with its display
 * status and a provisional set point, and can be passed between components as a Parcelable. It
 * runs two one-shot main-thread timers, 5 s and 1 s. Each calls back the registered listener only
 * if the status still matches that timer's state when it fires. Only the three ids go into a
 * Parcel, so an unparcelled copy starts in STATUS_T_AMBIENT, with t_set_temporary at 0 and no
 * listener or timer pending.
 */
package com.selvitra.thermostat.widget.light;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class WidgetLightSettings implements Parcelable {
  public static final int STATUS_T_AMBIENT = 0;
  public static final int STATUS_T_SET = 1;
  public static final int STATUS_SETTING_TEMPERATURE = 2;
  public static final int STATUS_NOT_AVAILABLE = 3;
  public static final int STATUS_T_SET_TEMPORARY = 4;
  public static final int STATUS_UNKNOWN = -1;

  /**
   * Delays in milliseconds for Handler.postDelayed: 5000 for the set-point timer, 1000 for the
   * temporary one.
   */
  private static final int T_SET_TIMEOUT = 5000;
  private static final int T_SET_TEMPORARY_TIMEOUT = 1000;

  public int id;
  public int widgetID;
  public int deviceID;
  public float t_set_temporary = 0.0f;
  public int status = STATUS_T_AMBIENT;

  private Handler mHandler;
  private Runnable mRunnable;
  private WidgetLightListener mWidgetLightListener;

  private Handler mHandlerTsetTemporary;
  private Runnable mRunnableTsetTemporary;


  /**
   * The instance handed to the listener; it stays null until setWidgetLightListener runs, and it
   * is set there together with the listener.
   */
  private WidgetLightSettings thisWidgetLight;


  /**
   * Both handlers use the main looper, so the runnables and the listener callbacks run on the main
   * thread whatever thread started the timer.
   */
  public WidgetLightSettings() {
    mHandler = new Handler(Looper.getMainLooper());
    mRunnable = new Runnable() {
      @Override
      public void run() {
        Log.d("WidgetLightSettings", "exec timeout() status: " + status + " listener is NULL ? " + (mWidgetLightListener == null));
        // The status check means a timer whose state has already been left fires with no effect.
        // For example, if status moved from STATUS_T_SET to STATUS_T_AMBIENT within 5 s, nothing
        // is reported.
        if (status == STATUS_T_SET && mWidgetLightListener != null) {
          mWidgetLightListener.onWidgetLightTsetTimeout(thisWidgetLight);
        }
      }
    };

    mHandlerTsetTemporary = new Handler(Looper.getMainLooper());
    mRunnableTsetTemporary = new Runnable() {
      @Override
      public void run() {
        Log.d("WidgetLightSettings", "exec temporary tset timeout() status: " + status + " listener is NULL ? " + (mWidgetLightListener == null));
        if (status == STATUS_T_SET_TEMPORARY && mWidgetLightListener != null) {
          mWidgetLightListener.onWidgetLightTsetTemporaryTimeout(thisWidgetLight);
        }
      }
    };
  }

  /**
   * Each call posts the runnable again without removing an earlier post, so two starts give two
   * callbacks unless stopTsetTimeout runs between them.
   */
  public void startTsetTimeout() {
    Log.d("WidgetLightSettings", "startTsetTimeout()");
    mHandler.postDelayed(mRunnable, T_SET_TIMEOUT);
  }

  /**
   * removeCallbacks drops every pending post of this runnable, so one stop cancels all earlier
   * starts.
   */
  public void stopTsetTimeout() {
    Log.d("WidgetLightSettings", "stopTsetTimeout()");
    mHandler.removeCallbacks(mRunnable);
  }

  public void startTsetTemporaryTimeout() {
    Log.d("WidgetLightSettings", "startTsetTemporaryTimeout()");
    mHandlerTsetTemporary.postDelayed(mRunnableTsetTemporary, T_SET_TEMPORARY_TIMEOUT);
  }

  public void stopTsetTemporaryTimeout() {
    Log.d("WidgetLightSettings", "stopTsetTemporaryTimeout()");
    mHandlerTsetTemporary.removeCallbacks(mRunnableTsetTemporary);
  }

  /**
   * Reads the ids in the same order writeToParcel writes them, then builds fresh timers, since
   * handlers and runnables are not parcelled.
   */
  protected WidgetLightSettings(Parcel in) {
    id = in.readInt();
    widgetID = in.readInt();
    deviceID = in.readInt();
    mHandler = new Handler(Looper.getMainLooper());
    mRunnable = new Runnable() {
      @Override
      public void run() {
        Log.d("WidgetLightSettings", "exec timeout() status: " + status + " listener is NULL ? " + (mWidgetLightListener == null));
        if (status == STATUS_T_SET && mWidgetLightListener != null) {
          mWidgetLightListener.onWidgetLightTsetTimeout(thisWidgetLight);
        }
      }
    };
    mHandlerTsetTemporary = new Handler(Looper.getMainLooper());
    mRunnableTsetTemporary = new Runnable() {
      @Override
      public void run() {
        Log.d("WidgetLightSettings", "exec temporary tset timeout() status: " + status + " listener is NULL ? " + (mWidgetLightListener == null));
        if (status == STATUS_T_SET_TEMPORARY && mWidgetLightListener != null) {
          mWidgetLightListener.onWidgetLightTsetTemporaryTimeout(thisWidgetLight);
        }
      }
    };
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes only id, widgetID and deviceID; status, t_set_temporary and the listener do not survive
   * a parcel round trip.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeInt(widgetID);
    dest.writeInt(deviceID);
  }

  public static final Creator<WidgetLightSettings> CREATOR = new Creator<WidgetLightSettings>() {
    @Override
    public WidgetLightSettings createFromParcel(Parcel in) {
      return new WidgetLightSettings(in);
    }

    @Override
    public WidgetLightSettings[] newArray(int size) {
      return new WidgetLightSettings[size];
    }
  };

  /**
   * Must be called before any timer fires for the callback to reach the listener; a null listener
   * silences both timers.
   */
  public void setWidgetLightListener(WidgetLightListener widgetLightListener) {
    mWidgetLightListener = widgetLightListener;
    thisWidgetLight = this;
  }

  public interface WidgetLightListener {
    public void onWidgetLightTsetTimeout(WidgetLightSettings widgetLightSettings);
    public void onWidgetLightTsetTemporaryTimeout(WidgetLightSettings widgetLightSettings);
  }
}
