/*
 * Custom view that draws a vertical colour bar and a triangular pointer whose height follows
 * pointerPercentage, with 100 at the top and 0 at the bottom. onSizeChanged stores the size,
 * builds the gradient and builds the pointer path, and onDraw relies on all three. Almost every
 * offset comes from pw, so the layout scales with the view width. setPercentage either moves the
 * pointer at once or animates it from 0, and tells the listener when the animation ends.
 */
package com.selvitra.thermostat.elements;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ComfortIndex extends View {
    /**
     * Colours run from top to bottom; with null positions they are spread evenly over the height.
     */
    int[] colorList =  {0xffd61025,0xfff2d900,0xff4cae3e,0xff3894c7,0xff284496};
    Paint paintGradient;
    Paint pointerPaint;
    Path pointerPath;
    Shader shader;
    private float density;
    int ww;
    int hh;

    /**
     * Expected range is 0 to 100, where 0 places the pointer tip at the bottom of the bar and 100
     * at its top.
     */
    float pointerPercentage = 0.0f;

    public interface ComfortIndexListener{
        void onAnimationEnd();
    }

    ComfortIndexListener mListener = null;

    public ComfortIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setComfortIndexListener(ComfortIndexListener l){
        this.mListener = l;
    }

    public void init() {
        density = getResources().getDisplayMetrics().density;

        paintGradient = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGradient.setDither(true);
        paintGradient.setAntiAlias(true);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setDither(true);
        pointerPaint.setColor(0xff404040);
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerPaint.setStrokeWidth(pw(1));
        pointerPaint.setAntiAlias(true);

        pointerPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar takes 40% of the width and is inset top and bottom by 15% of the width, which is
        // half the pointer height, so the tip can reach both ends.
        canvas.drawRect(0, 0+(pw(15)), pw(40), hh-(pw(15)), paintGradient);

        canvas.save();
        // Example: with width 200 and height 400, pw(15) = 30 and pw(30) = 60; at 50 the shift is
        // (400-60)/100*50 = 170, which puts the tip at 170+30 = 200, the middle.
        canvas.translate(0, (hh-pw(30))/100.0f*(100.0f-pointerPercentage));
        canvas.drawPath(pointerPath, pointerPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the requested dimensions
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Determine the width
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            // Width must be a specific value
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Width must be less than or equal to a specific value
            width = Math.min(100, widthSize);
        } else {
            // No width limit is imposed, use a default value
            width = 100;
        }

        // Determine the height
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            // Height must be a specific value
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Height must be less than or equal to a specific value
            height = Math.min(100, heightSize);
        } else {
            // No height limit is imposed, use a default value
            height = 100;
        }

        // MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        ww = w;
        hh = h;

        // The gradient spans the full height while the bar is inset, so the top and bottom edges
        // of the gradient are hidden.
        shader = new LinearGradient(0, 0, 0, hh, colorList, null, Shader.TileMode.CLAMP);
        paintGradient.setShader(shader);

        // Equilateral triangle with side pw(30): a vertical edge at 90% of the width and the tip
        // pointing left at about 64% width and pw(15) high; the fill closes the open path.
        pointerPath.reset();
        pointerPath.moveTo(pw(90), 0);
        pointerPath.lineTo(pw(90), pw(30));
        pointerPath.lineTo(pw(90)-((pw(30)*((float)Math.sqrt(3)))/2.0f), pw(15));
    }

    private float dp(float sizeInDp){
        return sizeInDp*density;
    }

    private float pw(float percentageWidth){
        // Floating-point division, so a 250 px width gives pw(30) = 75.
        return (ww/100.0f)*percentageWidth;
    }

    private float ph(float percentageHeight){
        return (hh/100)*percentageHeight;
    }

    /**
     * The animated path always starts from 0, not from the current value, and only this path
     * notifies the listener; the direct path just redraws.
     */
    public void setPercentage(float value, boolean animated){
        if(animated){
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, value);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            // The pointer moves over 1000 ms and slows toward the end, redrawing on every
            // animation frame.
            valueAnimator.setDuration(1000);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pointerPercentage = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(mListener != null)
                        mListener.onAnimationEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }else{
            pointerPercentage = value;
            invalidate();
        }
    }
}
