// Stand-in for the social SDK's share dialog types that the activities name. Part of stubs/.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
	private FacebookDialog() {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}
}
