// Stand-in for the social SDK's app events logger: nothing is sent. Part of stubs/.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
	}
}
