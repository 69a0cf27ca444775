// Stand-in for the social sign-in SDK's activity helper: registers the status callback while its
// activity lives. Part of stubs/.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) {
			Session.addCallback(callback);
		}
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** No sign-in screen or dialog is ever started, so no result belongs to this helper. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.removeCallback(callback);
	}
}
