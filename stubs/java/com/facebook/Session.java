// Stand-in for the social sign-in SDK's session: no sign-in service; the login button opens it
// on this machine, and each change is reported to the callbacks of the live UiLifecycleHelpers.
// Part of stubs/.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private SessionState state;
	private String accessToken;

	private Session(SessionState state, String accessToken) {
		this.state = state;
		this.accessToken = accessToken;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes a new active session, opened with the given token, or failed when the token is null,
	 * and reports it.
	 */
	public static Session openActiveSession(String accessToken) {
		activeSession = new Session(accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, accessToken);
		activeSession.report(accessToken != null ? null : new Exception("Login failed"));
		return activeSession;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
		report(null);
	}

	private void report(Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
	}

	static void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	static void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}
}
