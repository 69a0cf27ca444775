// Stand-in for the com.google.android.gms analytics tracker: hits are written to the log, nothing is sent.
// Part of stubs/.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
	private final String trackingId;
	private String screenName;
	private long sessionTimeout;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setSessionTimeout(long seconds) {
		sessionTimeout = seconds;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("Tracker", trackingId + " screen " + screenName + " " + hit + " (session timeout " + sessionTimeout + " s)");
	}
}
