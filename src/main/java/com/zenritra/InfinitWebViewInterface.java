package com.zenritra;

import android.webkit.JavascriptInterface;

/**
 * The portal page's bridge to the SDK, added to the web view under the name "InfinitAPI".
 */
class InfinitWebViewInterface {

	private final InfinitWebViewActivity activity;

	InfinitWebViewInterface(InfinitWebViewActivity activity) {
		this.activity = activity;
	}

	/** Buys a subscription in the given store ("GooglePlay" or "AmazonAppStore"). */
	@JavascriptInterface
	public void buy(String store) {
		if (Global.isSubscriptionProcessActif)
			return;
		Global.isSubscriptionProcessActif = true;
		activity.setStore(store);
		activity.launchBuyProcess();
	}

	@JavascriptInterface
	public void launchAd() {
		activity.launchAd();
	}

	@JavascriptInterface
	public boolean unsubscribe() {
		return activity.unsubscribeFromIPX();
	}
}
