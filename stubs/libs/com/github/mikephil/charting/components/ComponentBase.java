// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * What axes and the legend share: whether they are drawn, and how their text looks.
 */
public abstract class ComponentBase {

    protected boolean  mEnabled   = true;
    protected int      mTextColor = 0xFF000000;
    /** In dp. */
    protected float    mTextSize  = 10f;
    protected Typeface mTypeface  = null;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Size in dp, kept within 6 and 24.
     */
    public void setTextSize(float sizeDp) {
        // MPAndroidChart clamps the same way but then stores pixels, so its getTextSize returns
        // pixels.
        mTextSize = Math.max(6f, Math.min(24f, sizeDp));
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
