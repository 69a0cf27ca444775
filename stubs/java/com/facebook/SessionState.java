// Stand-in for the social sign-in SDK's session states. Part of stubs/.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
