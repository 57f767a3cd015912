package com.pollfish.interfaces;

/**
 * Stand-in for Pollfish's survey SDK: implemented by an activity that wants this report.
 */
public interface PollfishSurveyCompletedListener {
	void onPollfishSurveyCompleted();
}
