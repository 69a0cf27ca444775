// Stand-in for the social SDK's login button: no sign-in service. A click opens the active
// session for the user set with setLoginUser (a test or the start command sets it) and hands that
// user to the callback; with no user set, the login fails and the callback gets null. Part of stubs/.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {
	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private static GraphUser loginUser;

	private List<String> readPermissions = new ArrayList<String>();
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The user that every later login hands out; null makes logins fail. */
	public static void setLoginUser(GraphUser user) {
		loginUser = user;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		GraphUser user = loginUser;
		Session.openActiveSession(user != null ? UUID.randomUUID().toString() : null);
		if (userInfoChangedCallback != null) {
			userInfoChangedCallback.onUserInfoFetched(user);
		}
		return true;
	}
}
