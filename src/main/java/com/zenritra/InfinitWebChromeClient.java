package com.zenritra;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands the page's loading progress to the web-view activity's progress bars.
 */
class InfinitWebChromeClient extends WebChromeClient {

	private final InfinitWebViewActivity activity;

	InfinitWebChromeClient(InfinitWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		activity.updateProgressBar(newProgress);
	}
}
