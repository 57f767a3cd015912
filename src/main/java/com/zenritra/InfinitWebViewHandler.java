package com.zenritra;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the messages of the login, purchase and server threads to the web-view activity on the
 * UI thread.
 */
class InfinitWebViewHandler extends Handler {

	private final InfinitWebViewActivity activity;

	InfinitWebViewHandler(InfinitWebViewActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.handleMessage(msg);
	}
}
