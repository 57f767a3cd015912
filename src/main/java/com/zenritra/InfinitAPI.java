package com.zenritra;

import android.app.Activity;
import android.content.Intent;

/**
 * What the game calls: the SDK's start, scores, and the portal's pages in the web view.
 */
public class InfinitAPI {

	/** Starts the SDK; the device logs in at the portal server in the background. */
	public static void init(Activity activity, String gameId, int partnerId) {
		ZenriTra.getInstance().init(activity, gameId, partnerId);
	}

	public static void sendScore(int score) {
		ZenriTra.getInstance().sendScore(score);
	}

	public static void launchHomeView(Activity activity) {
		launchWebView(activity, 1);
	}

	public static void launchAccountView(Activity activity) {
		launchWebView(activity, 2);
	}

	public static void launchLeaderboardView(Activity activity) {
		launchWebView(activity, 3);
	}

	private static void launchWebView(Activity activity, int webViewFlag) {
		ZenriTra.getInstance().setWebViewFlag(webViewFlag);
		activity.startActivity(new Intent(activity, InfinitWebViewActivity.class));
	}
}
