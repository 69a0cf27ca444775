// Stand-in for the audience measurement client: measures and sends nothing. Part of stubs/.
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
	private comScore() {
	}

	public static void setAppContext(Context context) {
	}

	public static void setCustomerC2(String c2) {
	}

	public static void setPublisherSecret(String secret) {
	}

	public static void setAppName(String name) {
	}

	public static void enableAutoUpdate(int intervalSeconds, boolean alsoInBackground) {
	}

	public static void onEnterForeground() {
	}

	public static void onExitForeground() {
	}
}
