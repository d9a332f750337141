// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;
import android.util.Log;

/**
 * Holds the content rectangle: the part of the chart view where data is plotted, inside the
 * room left for the axis labels, in view pixels.
 */
public class ViewPortHandler {

    private static final String TAG = "ViewPortHandler";

    protected final RectF mContentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        if (mContentRect.left == left && mContentRect.top == top
                && mContentRect.right == right && mContentRect.bottom == bottom)
            return;
        mContentRect.set(left, top, right, bottom);
        Log.d(TAG, "setContentRect() - " + mContentRect.toShortString());
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }
}
