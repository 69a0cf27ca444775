package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.auth.Login;
import com.elvovel.api.profile.GetDataProfile;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test support of the accounts tests: follows the app from screen to screen as a user would. */
final class AccountsFlow {
	static final Session session = Session.getInstance();

	private AccountsFlow() {
	}

	/** The per-process flags of the screens as at a fresh install (StandIn renews the session). */
	static void freshInstall(boolean defaultTeam) throws ReflectiveOperationException {
		if (!defaultTeam)
			noDefaultTeam();
		FanscupActivity.stopGoingToReLogin = false;
		FanscupActivity.askForFavoriteTeam = false;
	}

	/** The session's teams as a build without default team makes them: no ids. */
	static void noDefaultTeam() throws ReflectiveOperationException {
		for (String name : new String[] {"defaultTeam", "currentTeam", "favoriteTeam"}) {
			Field field = Session.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(session, new Team(null, null, null));
		}
	}

	/** Sends a request of the app to the server and returns the reply. */
	static JSONObject call(Function<Method.OnMethodResponseListener, Method> request) {
		JSONObject[] reply = new JSONObject[1];
		AsyncTaskHelper.startMyTask(request.apply((method, response) -> reply[0] = response));
		StandIn.await(() -> reply[0] != null);
		return reply[0];
	}

	/** A user logged in earlier in this run: the session holds the token the server gave. */
	static void loggedIn(String username, String password) {
		session.setToken(call(l -> new Login(l, username, password)).optJSONObject("data").optString("token"));
		session.setUsername(username);
		session.setPhantomSession(false);
	}

	/** The session user's profile as the server has it now. */
	static UserProfile profile() {
		return new UserProfile(call(l -> new GetDataProfile(l, session.getToken(null), session.getUsername())).optJSONObject("data"));
	}

	/** The launcher started and followed to the screen it opens. */
	static <T extends Activity> T launch(Class<T> type) {
		return next(Robolectric.buildActivity(InitActivity.class).setup().get(), type);
	}

	/** The screen the given one starts next, once started, created, resumed and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a screen that finished back to the one that started it. */
	static void back(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the item of the screen's toolbar menu, once the menu shows it. */
	static void menu(Activity activity, int id) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		StandIn.await(() -> toolbar.getMenu().findItem(id) != null);
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
	}

	/** Taps the drawer row of the given title. */
	static void drawer(Activity activity, int title) {
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textViewMenuActionsItem)).getText().toString().equalsIgnoreCase(activity.getString(title))) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer row " + activity.getString(title));
	}

	/** Waits for a list to show rows and returns the view of the row whose name is given. */
	static View row(Activity activity, int listId, int childId, String name) {
		ListView list = (ListView) activity.findViewById(listId);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.search_name)).getText().toString().equalsIgnoreCase(name))
				return row.findViewById(childId);
		}
		throw new AssertionError("no row " + name);
	}

	/** Waits for the dialog shown last to be up with the given message (or title) and returns it. */
	static AlertDialog dialog(String text) {
		StandIn.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getMessage()))
					|| text.equals(String.valueOf(shadowOf(dialog).getTitle())));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog dialog(int text) {
		return dialog(RuntimeEnvironment.getApplication().getString(text));
	}

	/** Taps a button of the dialog with the given message (or title), once it is up. */
	static void press(String text, int which) {
		assertTrue(dialog(text).getButton(which).performClick());
		StandIn.idle(20);
	}

	static void press(int text, int which) {
		press(RuntimeEnvironment.getApplication().getString(text), which);
	}
}
