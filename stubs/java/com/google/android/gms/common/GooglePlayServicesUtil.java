// Stand-in for the com.google.android.gms availability check: the services always count as
// present. Part of stubs/.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No error of this stand-in can be mended by the user. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Services error " + errorCode).create();
	}
}
