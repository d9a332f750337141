/*
 * Holds the placement and size settings of one big widget and runs two one-shot timers that report
 * back through a listener. startTsetTimeout and startTsetTemporaryTimeout post a runnable on the
 * main thread after 5000 ms or 1000 ms. When that runnable runs, it calls the matching listener
 * method only if status still equals STATUS_T_SET or STATUS_T_SET_TEMPORARY at that moment.
 * Callers therefore set status before starting a timer, and change it or call the stop method to
 * drop a pending report. Only the seven int fields cross a Parcel; status, the temporary set
 * value, the listener and the timers are rebuilt fresh on the receiving side.
 */
package com.selvitra.thermostat.widget.big;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class WidgetBigSettings implements Parcelable {

    /**
     * The status values are plain ints, and the default status of 0 equals STATUS_T_AMBIENT.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_T_AMBIENT = 0;
    public static final int STATUS_T_SET = 1;
    public static final int STATUS_SETTING_TEMPERATURE = 2;
    public static final int STATUS_NOT_AVAILABLE = 3;
    public static final int STATUS_T_SET_TEMPORARY = 4;

    /**
     * These fields are written to and read from a Parcel in exactly this order, so changing the
     * order on one side alone shifts every value.
     */
    public int id, widgetID, deviceID, min_width, min_height, max_width, max_height;
    public float t_set_temporary;
    public int status = 0;

    private static final int T_SET_TIMEOUT = 5000; // milliseconds
    /**
     * 5000 / 5 gives 1000 ms, so the temporary timer ends four seconds before the set timer would.
     */
    private static final int T_SET_TEMPORARY_TIMEOUT = T_SET_TIMEOUT/5; // milliseconds

    private WidgetBigListener mWidgetBigListener;
    private Handler mHandler;
    private Runnable mRunnable;

    private Handler mHandlerTsetTemporary;
    private Runnable mRunnableTsetTemporary;

    /**
     * This stays null until setWidgetBigListener runs. The runnables only pass it to a non-null
     * listener, so it is always assigned whenever it is used.
     */
    private WidgetBigSettings thisWidgetBig;

    public WidgetBigSettings() {
        this.id = 0;
        this.widgetID = 0;
        this.deviceID = 0;
        this.min_width = 0;
        this.min_height = 0;
        this.max_width = 0;
        this.max_height = 0;
        this.t_set_temporary = 0;
        this.status = 0;
        // Both handlers use the main looper, so the timeout runnables and the listener callbacks
        // run on the main thread whichever thread started the timer.
        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("WidgetBigSettings", "exec timeout() status: "+status+" listener is NULL ? "+(mWidgetBigListener==null));
                // Status is checked when the timer fires rather than when it starts, so a status
                // change in the meantime silences the report.
                if (status == STATUS_T_SET) {
                    if (mWidgetBigListener != null) mWidgetBigListener.onWidgetBigTsetTimeout(thisWidgetBig);
                }
            }
        };

        mHandlerTsetTemporary = new Handler(Looper.getMainLooper());
        mRunnableTsetTemporary = new Runnable() {
            @Override
            public void run() {
                Log.d("WidgetBigSettings", "exec temporary tset timeout() status: "+status+" listener is NULL ? "+(mWidgetBigListener==null));
                if (status == STATUS_T_SET_TEMPORARY) {
                    if (mWidgetBigListener != null) mWidgetBigListener.onWidgetBigTsetTemporaryTimeout(thisWidgetBig);
                }
            }
        };
    }

    protected WidgetBigSettings(Parcel in) {
        this.id = in.readInt();
        this.widgetID = in.readInt();
        this.deviceID = in.readInt();
        this.min_width = in.readInt();
        this.min_height = in.readInt();
        this.max_width = in.readInt();
        this.max_height = in.readInt();
        // These two fields are not in the Parcel, so a rebuilt copy starts with status 0 and no
        // listener, and none of the source object's pending timers carry over.
        this.t_set_temporary = 0;
        this.status = 0;
        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("WidgetBigSettings", "exec timeout() status: "+status+" listener is NULL ? "+(mWidgetBigListener==null));
                if (status == STATUS_T_SET) {
                    if (mWidgetBigListener != null) mWidgetBigListener.onWidgetBigTsetTimeout(thisWidgetBig);
                }
            }
        };
        mHandlerTsetTemporary = new Handler(Looper.getMainLooper());
        mRunnableTsetTemporary = new Runnable() {
            @Override
            public void run() {
                Log.d("WidgetBigSettings", "exec temporary tset timeout() status: "+status+" listener is NULL ? "+(mWidgetBigListener==null));
                if (status == STATUS_T_SET_TEMPORARY) {
                    if (mWidgetBigListener != null) mWidgetBigListener.onWidgetBigTsetTemporaryTimeout(thisWidgetBig);
                }
            }
        };
    }

    public void startTsetTimeout() {
        Log.d("WidgetBigSettings", "startTsetTimeout()");
        // Each call posts the same runnable again, so two starts before a stop give two runs.
        // stopTsetTimeout removes every pending post of it.
        mHandler.postDelayed(mRunnable, T_SET_TIMEOUT);
    }

    public void stopTsetTimeout() {
        Log.d("WidgetBigSettings", "stopTsetTimeout()");
        mHandler.removeCallbacks(mRunnable);
    }

    public void startTsetTemporaryTimeout() {
        Log.d("WidgetBigSettings", "startTsetTemporaryTimeout()");
        mHandlerTsetTemporary.postDelayed(mRunnableTsetTemporary, T_SET_TEMPORARY_TIMEOUT);
    }

    public void stopTsetTemporaryTimeout() {
        Log.d("WidgetBigSettings", "stopTsetTemporaryTimeout()");
        mHandlerTsetTemporary.removeCallbacks(mRunnableTsetTemporary);
    }

    public static final Creator<WidgetBigSettings> CREATOR = new Creator<WidgetBigSettings>() {
        @Override
        public WidgetBigSettings createFromParcel(Parcel in) {
            return new WidgetBigSettings(in);
        }

        @Override
        public WidgetBigSettings[] newArray(int size) {
            return new WidgetBigSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, field for field.
        dest.writeInt(this.id);
        dest.writeInt(this.widgetID);
        dest.writeInt(this.deviceID);
        dest.writeInt(this.min_width);
        dest.writeInt(this.min_height);
        dest.writeInt(this.max_width);
        dest.writeInt(this.max_height);
    }

    public void setWidgetBigListener(WidgetBigListener listener) {
        this.mWidgetBigListener = listener;
        this.thisWidgetBig = this;
    }

    public interface WidgetBigListener {
        void onWidgetBigTsetTimeout(WidgetBigSettings widgetBigSettings);
        void onWidgetBigTsetTemporaryTimeout(WidgetBigSettings widgetBigSettings);
    }

}
