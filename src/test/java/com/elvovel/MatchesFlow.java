package com.elvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvovel.api.auth.Login;
import com.elvovel.util.AsyncTaskHelper;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support of the matches area: the launcher path as a guest or a returning user, and screen look-ups. */
final class MatchesFlow {
	private MatchesFlow() {
	}

	/** Starts the app from its launcher as a returning user whose session holds the token of a real login. */
	static HomeActivity launchAs(String user, String password) {
		logIn(user, password);
		return launch();
	}

	/** Keeps the token of a real login in the session, as the login screen does. */
	static void logIn(String user, String password) {
		JSONObject[] reply = new JSONObject[1];
		AsyncTaskHelper.startMyTask(new Login((m, r) -> reply[0] = r, user, password));
		StandIn.await(() -> reply[0] != null);
		Session session = Session.getInstance();
		session.setToken(reply[0].optJSONObject("data").optString("token"));
		session.setUsername(user);
		session.setPhantomSession(false);
		session.saveToSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app from its launcher: a new user comes in as a guest of the default team. */
	static HomeActivity launch() {
		return (HomeActivity) next(Robolectric.buildActivity(InitActivity.class).setup().get());
	}

	/** Waits for the screen the activity starts next and brings it up with that intent. */
	static Activity next(Activity from) {
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return open(shadowOf(from).getNextStartedActivity());
	}

	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Shows a page of the team pager and returns its fragment once it has a view. */
	static <T extends Fragment> T tab(FragmentActivity host, int position, Class<T> type) {
		((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(position);
		return fragment(host, type, f -> true);
	}

	/** The first fragment of the type with a view that matches, once there is one. */
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type, Predicate<T> match) {
		Object[] found = new Object[1];
		StandIn.await(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (type.isInstance(f) && f.getView() != null && match.test(type.cast(f)))
					found[0] = f;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static String text(View root, int id) {
		CharSequence text = ((TextView) root.findViewById(id)).getText();
		return text == null ? null : text.toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
