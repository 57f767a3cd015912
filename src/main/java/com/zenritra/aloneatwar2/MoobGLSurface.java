/*
 * Hosts the game's OpenGL view. It installs a MoobRenderer and turns touch events into records in
 * a shared list that the renderer drains each frame. It also forwards lifecycle, back-key, name,
 * score, result and ad-removal notices to native code. Each forward is wrapped in queueEvent, so
 * the native call runs on the GL rendering thread rather than on the caller's thread. The static
 * fields hold the latest instance, its renderer and its touch list.
 */
package com.zenritra.aloneatwar2;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MoobGLSurface extends GLSurfaceView {
	
	private static final String TAG = "Touchs";
	
	int x;
	int y;
	int id;
	/**
	 * Replaced by each new surface, so getRender returns the shared renderer of the latest
	 * surface.
	 */
	public static MoobRenderer mRenderer = null;

	Context context;
	/**
	 * The latest constructed surface: ReturnScores and SendResult queue through it and would throw
	 * if no surface had been built yet.
	 */
	static MoobGLSurface _this;
	
	static List <touch> touch_list;

	static boolean exit = false;

	public static boolean bLoadRender = false;

	
	public MoobRenderer getRender()
	{
		return mRenderer;
	}
	
	// C'tor
	public MoobGLSurface(Context context_, AttributeSet attrs) {
		super(context_, attrs);
		context = context_;
		_this = this;
		
		// Each surface gets a new list, so touches still queued in an earlier list are dropped. It
		// is synchronized because the UI thread adds while the GL thread removes.
		touch_list = Collections.synchronizedList(new ArrayList<touch>());

		mRenderer = new MoobRenderer (context_);
		setRenderer(mRenderer);

	}
	
	public boolean onTouchEvent(MotionEvent me) {
      x = (int) me.getX();
	  y = (int) me.getY();
      id = 0;
      // Any other action, such as cancel or a second pointer's down or up (which getAction reports
      // with pointer bits), is sent as 3, the same as up; id is always 0.
      int act = 3;
      if(me.getAction() == MotionEvent.ACTION_DOWN) act = 1;
      if(me.getAction() == MotionEvent.ACTION_MOVE) act = 2;
      if(me.getAction() == MotionEvent.ACTION_UP) act = 3;
	  touch_list.add(new touch(act,x,y,id));

	  return true;
    }
	
	public void pressBack() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  // The context is cast to Activity, so the view must be inflated from an
		        	  // Activity, and the activity finishes only when native code returns true.
		        	  if(nativeBack() == true)((Activity)context).finish();
		          }
		      });
	    }
	
	public void Pause() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativePause();
		          }
		      });
	    }
	
	public void ReturnName(final String str_name) {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeReturnName(str_name);
		          }
		      });
	    }
	
	public static void ReturnScores(final String str_name, final String device_id, final int score) {
	      _this.queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeReturnScores(str_name,device_id,score);
		          }
		      });
	    }
	
	public static void SendResult(final int result) {
	      _this.queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeSendResult(result);
		          }
		      });
	    }
	
	public void RemoveAds() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeRemoveAds();
		          }
		      });
	    }
	
	private static native boolean nativeBack();
	private static native void nativePause();
	private static native void nativeReturnName(String str_name);
	private static native void nativeReturnScores(String str_name, String device_id, int score);
	private static native void nativeSendResult(int result);
	private static native void nativeRemoveAds();
	
	private static native void nativeDidBecomeActive();
	
	private static native void nativeWillResignActive();

	private static native void nativeShake();
	
 	public void DidBecomeActive() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeDidBecomeActive();
		          }
		      });
	    }
	
 	public void WillResignActive() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeWillResignActive();
		          }
		      });
	    }
	
 	public void Shake() {
	      queueEvent(new Runnable() {
		          public void run() {	             
		        	  nativeShake();
		          }
		      });
	    }
	
}
