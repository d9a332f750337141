// Small stand-in for aakira's ExpandableLayout (com.github.aakira.expandablelayout), written for
// this app, because the library is not served by any package registry.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that opens and closes by animating its height over setDuration milliseconds,
 * or at once with a duration of 0. It starts collapsed (GONE). While open it keeps the height its
 * layout parameters asked for, usually wrap_content.
 */
public class ExpandableRelativeLayout extends RelativeLayout {

    private static final String TAG = "ExpandableRelativeLayout";

    private int     mDuration = 300;
    private boolean mExpanded = false;
    private ExpandableLayoutListener mListener;
    private ValueAnimator mAnimator;
    /** The height from the layout parameters, recorded before the first change. */
    private Integer mOpenLayoutHeight = null;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ael_ XML attributes are not read here, so duration, start state, interpolator and
        // orientation keep their defaults, unlike the library, which takes all of them from the
        // layout file.
        init();
    }

    private void init() {
        setVisibility(View.GONE);
    }

    public void setDuration(int durationMillis) {
        // A negative duration becomes 0 here, so the change finishes at once, unlike the library,
        // which throws IllegalArgumentException for a negative duration.
        mDuration = Math.max(0, durationMillis);
    }

    public void setListener(ExpandableLayoutListener listener) {
        mListener = listener;
    }

    /**
     * The state the layout is in or moving to: true from the moment an expand starts.
     */
    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        if (mExpanded)
            collapse();
        else
            expand();
    }

    public void expand() {
        if (mExpanded)
            return;
        Log.d(TAG, "expand() - duration: " + mDuration);
        mExpanded = true;
        rememberOpenHeight();
        int from = getVisibility() == View.VISIBLE ? getHeight() : 0;
        if (mListener != null) {
            mListener.onAnimationStart();
            mListener.onPreOpen();
        }
        setVisibility(View.VISIBLE);
        animateHeight(from, measureOpenHeight(), true);
    }

    public void collapse() {
        if (!mExpanded) {
            // already closed or closing: nothing to report
            return;
        }
        Log.d(TAG, "collapse() - duration: " + mDuration);
        mExpanded = false;
        rememberOpenHeight();
        if (mListener != null) {
            mListener.onAnimationStart();
            mListener.onPreClose();
        }
        animateHeight(getHeight(), 0, false);
    }

    private void rememberOpenHeight() {
        if (mOpenLayoutHeight == null && getLayoutParams() != null && mAnimator == null)
            mOpenLayoutHeight = getLayoutParams().height;
    }

    /**
     * A fixed layout height, or else the height the content needs at the current (or the
     * parent's) width.
     */
    private int measureOpenHeight() {
        if (mOpenLayoutHeight != null && mOpenLayoutHeight > 0)
            return mOpenLayoutHeight;
        int width = getWidth();
        if (width <= 0 && getParent() instanceof View) {
            View parent = (View) getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                width -= lp.leftMargin + lp.rightMargin;
            }
        }
        measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void setLayoutHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null)
            return;
        lp.height = height;
        setLayoutParams(lp);
    }

    private void restoreLayoutHeight() {
        if (mOpenLayoutHeight != null)
            setLayoutHeight(mOpenLayoutHeight);
    }

    private void animateHeight(int from, int to, final boolean opening) {
        if (mAnimator != null) {
            // reverses a running animation: its end is not reported
            ValueAnimator running = mAnimator;
            mAnimator = null;
            running.removeAllListeners();
            running.cancel();
        }

        if (mDuration == 0 || from == to) {
            finish(opening);
            return;
        }

        setLayoutHeight(from);
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(mDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setLayoutHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != animator)
                    return;
                mAnimator = null;
                finish(opening);
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void finish(boolean opened) {
        restoreLayoutHeight();
        setVisibility(opened ? View.VISIBLE : View.GONE);
        Log.d(TAG, opened ? "finish() - opened" : "finish() - closed");
        if (mListener != null) {
            if (opened)
                mListener.onOpened();
            else
                mListener.onClosed();
            mListener.onAnimationEnd();
        }
    }
}
