/*
 * Square on-screen key that draws one centered label and reports taps to a listener, with a short
 * vibration. The label is read from the first attribute of the KeyboardKey styleable. Touch events
 * pass through a GestureDetector whose listener claims every down, so the rest of the gesture
 * arrives. A single tap calls onTapped once from onSingleTapUp. In a double tap, the second tap's
 * up calls it again from onDoubleTapEvent, so two quick taps give two calls.
 */
package com.selvitra.thermostat.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selvitra.thermostat.R;

public class KeyboardKey extends View {
	
	public interface KeyboardKeyListener {
		public void onTapped(String key);
	}
	
	private KeyboardKeyListener mListener = null;

	private TextPaint mTextPaint;
	private float density;
	private float scaledDensity;
	
	String key = "";
	
	GestureDetector mDetector;
   
    private final Rect textBounds = new Rect();
   
    int ww;
    int hh;
   
	public KeyboardKey(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeyboardKey, 0, 0);
        try {
        	// Index 0 is the first attribute of the styleable. recycle in the finally block
        	// returns the TypedArray even when reading throws.
        	key = ta.getString(0);
        } finally {
            ta.recycle();
        }
        
        init();
	}
	
	private void init() {
		mDetector = new GestureDetector(getContext(), new GestureListener());
	
		density = getResources().getDisplayMetrics().density;
		scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xff404040);
	    // Size in scale-independent pixels, so the label follows the user's font scale.
	    mTextPaint.setTextSize(sp(34));

	}
    
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawCenter(canvas, mTextPaint, key);
	}
	
	/**
	 * Centers the glyph's tight bounds, not the baseline origin. textBounds is reused, so the clip
	 * size must be read before getTextBounds overwrites it. Example: a 100×100 clip with text
	 * width 20, left 2, height 24 and bottom 0 gives x = 50 − 10 − 2 = 38 and y = 50 + 12 − 0 =
	 * 62.
	 */
	private void drawCenter(Canvas canvas, Paint paint, String text) {
	    canvas.getClipBounds(textBounds);
	    int cHeight = textBounds.height();
	    int cWidth = textBounds.width();
	    paint.setTextAlign(Paint.Align.LEFT);
	    paint.getTextBounds(text, 0, text.length(), textBounds);
	    float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;
	    float y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom;
	    canvas.drawText(text, x, y, paint);
	}
	
	/**
	 * Uses the spec sizes whatever their mode. The longer inner side is shrunk to the shorter,
	 * then the smaller total becomes both sides. Example: 200×120 with 10 px padding on every side
	 * gives inner sizes 180×100, so the width becomes 120 and the key measures 120×120.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int chosenWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int chosenHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int innerWidth = chosenWidth - getPaddingLeft() - getPaddingRight();
	    int innerHeight = chosenHeight - getPaddingTop() - getPaddingBottom();
	    
	    if (innerWidth > innerHeight){
	    	chosenWidth = innerHeight + getPaddingLeft() + getPaddingRight();
	    } else {
	    	chosenHeight = innerWidth + getPaddingTop() + getPaddingBottom();
	    }
	    
	    int chosenDimension = 0;

	    // Square key: use the smaller dimension
	    if (chosenHeight < chosenWidth) {
	    	chosenDimension = chosenHeight;
	    } else {
	    	chosenDimension = chosenWidth;
	    }
	        
	    setMeasuredDimension(chosenDimension, chosenDimension);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		ww = w;
		hh = h;

	}
	
	public void setKeyboardKeyListener(KeyboardKeyListener listener) {
		mListener = listener;
	}

	private float dp(float value) {
		return value * density;
	}
	
	private float sp(float value) {
		return value * scaledDensity;
	}
	
	/**
	 * The detector decides consumption. An ACTION_UP is reported as handled even when the detector
	 * returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		boolean result = mDetector.onTouchEvent(event);
		if (false == result) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
	        	result = true;
			}
		}
		
		return result;
	
	}
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
        // event when double tap occurs
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {	
        	// This callback also receives the down and move events of the second tap; only its up
        	// counts as a tap.
        	if(e.getAction() != MotionEvent.ACTION_UP) {
				return false;
			}

            if(mListener != null) {
            	mListener.onTapped(key);
				
			}
			
            // Vibrates for 25 ms; Android requires the VIBRATE permission for this call.
            Vibrator _vibrator = (Vibrator) getContext().getSystemService(getContext().VIBRATOR_SERVICE);
			_vibrator.vibrate(25);
        	
        	return true;
        }
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			
			if(mListener != null) {
            	mListener.onTapped(key);
				
			}
			
			Vibrator _vibrator = (Vibrator) getContext().getSystemService(getContext().VIBRATOR_SERVICE);
			_vibrator.vibrate(25);
			
			return true;
		}
		
	}


}
