// Stand-in for the com.google.android.gms connection result codes: only the code the app checks.
// Part of stubs/.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
