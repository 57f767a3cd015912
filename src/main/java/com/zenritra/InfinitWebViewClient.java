package com.zenritra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the portal's pages inside the web view, so that the back key can walk their history. A
 * link of another scheme (market:, mailto:, ...) goes to the system.
 */
class InfinitWebViewClient extends WebViewClient {

	private final Activity activity;

	InfinitWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http:") || url.startsWith("https:"))
			return false;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
