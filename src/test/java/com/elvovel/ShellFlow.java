package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.Login;
import com.elvovel.util.AsyncTaskHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Support of the shell's tests: follows the screens the app opens from its launcher, as a user would. */
final class ShellFlow {
	private ShellFlow() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** Opens the activity an intent names, through its whole start (create, start, resume). */
	static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user leaves an opened screen and comes back to it. */
	static void leaveAndComeBack(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** Waits for the app to start an activity that matches; the other activities it starts meanwhile are passed over. */
	static Intent awaitStarted(Predicate<Intent> match) {
		Intent[] found = {null};
		StandIn.await(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (match.test(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static Intent awaitStarted(Class<?> type) {
		return awaitStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
	}

	/** Waits for the app to start a screen of this class and opens it. */
	static <T extends Activity> T follow(Class<T> type) throws ClassNotFoundException {
		return type.cast(open(awaitStarted(type)));
	}

	/** Starts the app from its launcher, as from the home screen of the device, and follows it to its Home. */
	static HomeActivity launchHome() throws ClassNotFoundException {
		open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		return follow(HomeActivity.class);
	}

	/** Logs a user of the stand-in's data in with the app's login request and keeps the session as the login screen does. */
	static void logIn(String username, String password) {
		JSONObject[] reply = {null};
		Method.OnMethodResponseListener listener = (method, response) -> reply[0] = response;
		AsyncTaskHelper.startMyTask(new Login(listener, username, password));
		StandIn.await(() -> reply[0] != null);
		Session session = Session.getInstance();
		session.setToken(ResponseParser.getJSONObjectDataOrToastError(app(), reply[0]).optString("token"));
		session.setUsername(username);
		session.setPhantomSession(false);
		session.saveToSharedPreferences(app());
	}

	/** Clicks a row of the navigation drawer, checking its title first. */
	static void drawerRow(Activity activity, int position, int title) {
		ListView rows = (ListView) activity.findViewById(R.id.left_drawer);
		View row = rows.getAdapter().getView(position, null, rows);
		assertEquals(app().getString(title), ((TextView) row.findViewById(R.id.textViewMenuActionsItem)).getText().toString());
		rows.performItemClick(row, position, position);
	}

	/** Callbacks of the activities' lifecycle, all empty. */
	abstract static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}

	/** Presses a button of a dialog and lets its listener run. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown with this message, or null. */
	static AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message((AlertDialog) dialog).equals(message)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
