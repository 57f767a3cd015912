package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;

/**
 * Stand-in for Pollfish's survey SDK, which can't be had here (no survey network is reached):
 * init reports one survey received to an activity that listens; show opens it and reports it
 * opened, then completed. Reports come on the UI thread.
 */
public class PollFish {

	private static Activity activity;

	public static void init(final Activity activity, String apiKey, Position position, int padding) {
		PollFish.activity = activity;
		if (activity instanceof PollfishSurveyReceivedListener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					((PollfishSurveyReceivedListener) activity).onPollfishSurveyReceived();
				}
			});
		}
	}

	public static void show() {
		final Activity shown = activity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (shown instanceof PollfishOpenedListener)
					((PollfishOpenedListener) shown).onPollfishOpened();
				if (shown instanceof PollfishSurveyCompletedListener)
					((PollfishSurveyCompletedListener) shown).onPollfishSurveyCompleted();
			}
		});
	}

	/** Hides the survey indicator; this stand-in draws none. */
	public static void hide() {
	}
}
