package com.zenritra;

import android.app.Activity;

/**
 * State shared between the web view, the stores' callbacks and the calls to the portal server.
 */
public class Global {
	public static boolean isWebViewShown = false;
	/** A launcher screen to close once the web view shows. */
	public static Activity appLauncher = null;

	/** True while a purchase runs: a second buy from the page is ignored until it ends. */
	public static boolean isSubscriptionProcessActif = false;

	// What ZenriTra.subscribeClient sends to the portal server.
	public static boolean subscriptionRenewable = false;
	public static String googlePurchaseInfos = null;
	public static String googlePurchaseSignature = null;
	public static String amazonPurchaseToken = null;
	public static String amazonUserId = null;
}
