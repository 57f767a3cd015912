/*
 * Unlike Google Analytics v2, whose tracker queues hits for dispatch to its servers, these hits
 * reach only the Android log and the hits list.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Analytics v2's tracker: each hit is logged and kept, as one line, in hits.
 */
public class Tracker {

	private final String trackingId;
	public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	private void hit(String hit) {
		Log.i("GAV2", trackingId + " " + hit);
		hits.add(hit);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hit("event " + category + " | " + action + " | " + label + " | " + value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		hit("timing " + category + " | " + intervalInMilliseconds + " | " + name + " | " + label);
	}

	public void sendTransaction(Transaction transaction) {
		hit("transaction " + transaction);
	}
}
