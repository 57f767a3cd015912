package com.zenritra.aloneatwar2;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenritra.InfinitAPI;

/**
 * The launcher activity: loads the engine, shows the GL view and starts the portal SDK. The
 * lifecycle, the back key and shakes of the device go on to the engine through the GL view.
 */
public class DemoActivity extends Activity implements SensorEventListener {

	static {
		System.loadLibrary("moob");
	}

	private static final String GAME_ID = "1";
	private static final int PARTNER_ID = 1;
	// A shake is an acceleration above this many g, reported at most once a second.
	private static final double SHAKE_THRESHOLD = 2.5;

	static int g_iScreenWidth;
	static int g_iScreenHeight;
	/** The app's files folder, ending with a separator because file names are appended to it. */
	static String FULL_PATH;
	/** The running activity; the renderer casts it to Activity. */
	static Context context;

	private MoobGLSurface mGLView;
	private SensorManager sensorManager;
	private long lastShake = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		FULL_PATH = getFilesDir().getAbsolutePath() + "/";
		mGLView = new MoobGLSurface(this, null);
		setContentView(mGLView);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		InfinitAPI.init(this, GAME_ID, PARTNER_ID);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		mGLView.Pause();
		mGLView.WillResignActive();
		mGLView.getRender().stopMusic();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		mGLView.DidBecomeActive();
		mGLView.getRender().returnMusic();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The engine answers on the render thread whether the game closes.
			mGLView.pressBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (g > SHAKE_THRESHOLD && now - lastShake > 1000) {
			lastShake = now;
			mGLView.Shake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
