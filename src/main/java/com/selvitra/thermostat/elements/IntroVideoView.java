/*
 * SurfaceView that plays a raw video resource in a loop, with its MediaPlayer tied to the surface
 * lifecycle. surfaceCreated sets the data source and prepares once per player, tracked by
 * isCreated. It then resizes the view to the video's aspect ratio and starts playback.
 * surfaceDestroyed releases the player and clears isCreated, so the next creation builds and
 * prepares a new player. pause sets isPaused, which makes a recreated surface resume playback.
 */
package com.selvitra.thermostat.elements;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.selvitra.thermostat.R;

import java.io.IOException;

public class IntroVideoView extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final String TAG = "INTRO_VIDEO_CALLBACK"; 
	private MediaPlayer mp;
	
	boolean isPaused = false;
	boolean isCreated = false;
	
	public IntroVideoView(Context context){
	    super(context);
	    init();
	}

	public IntroVideoView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public IntroVideoView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public IntroVideoView(Context context, AttributeSet attrs,
	        int defStyleAttr, int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	    init();
	}
	
	private void init(){
	    // Check against edit mode
	    if (isInEditMode()) {
	        return;
	    }
	    mp = new MediaPlayer();
	    getHolder().addCallback(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.leaves_1);
		// Null after surfaceDestroyed, so each new surface gets a fresh player.
		if (mp == null) {
			mp = new MediaPlayer();
		}

		try {
			// A MediaPlayer takes a data source only once. The player is released when the surface
			// is destroyed, so a new one is set up each time the surface is created again.
			if (!isCreated) {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mp.prepare();
				isCreated = true;
			}
			if (isPaused) {
				mp.start();
				isPaused = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		}
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		// Keep the view height and adjust the width to the video aspect ratio
		int screenHeight = this.getHeight();
	    int screenWidth = this.getWidth();
	    int videoHeight = mp.getVideoHeight();
	    int videoWidth = mp.getVideoWidth();
	    
	    lp.height = screenHeight;
	    // Example: a 1920×1080 video in a view 800 px high gives a width of 1.777… × 800 = 1422.
	    lp.width = (int) (((float) videoWidth / (float) videoHeight) * (float)screenHeight);
	    
	    setLayoutParams(lp);

		mp.setDisplay(getHolder());
		mp.setLooping(true);
		mp.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mp != null) {
			// Releasing frees the decoder. Nulling the field lets surfaceCreated detect that a new
			// player is needed.
			mp.release();
			mp = null;
		}
		isCreated = false;
	}
	
	/**
	 * isPaused is set even when nothing is playing, for instance after the surface was destroyed.
	 * A later surfaceCreated then treats playback as resumed.
	 */
	public void pause() {
		if (mp != null && mp.isPlaying()) {
			mp.pause();
			isPaused = true;
		}
		isPaused = true;
	}
	
	/**
	 * Resumes only after pause and leaves isPaused set, so a later surfaceCreated also runs its
	 * resume branch.
	 */
	public void start() {
		if (isPaused && mp != null) {
			mp.start();
		} 
	}
}
