package com.elvovel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.elvovel.api.auth.Login;
import com.elvovel.util.AsyncTaskHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support for the news area: the launcher path, a returning user's login and screen hand-offs. */
final class NewsFlow {
	private NewsFlow() {
	}

	/** Starts the app from its launcher and returns the home screen it opens. */
	static HomeActivity launch() {
		return (HomeActivity) next(Robolectric.buildActivity(InitActivity.class).setup().get());
	}

	/** A returning user: the session holds the token of a real login, as the login screen leaves it. */
	static void loggedIn(String user, String password) {
		JSONObject[] reply = new JSONObject[1];
		AsyncTaskHelper.startMyTask(new Login((m, r) -> reply[0] = r, user, password));
		StandIn.await(() -> reply[0] != null);
		Session session = Session.getInstance();
		session.setToken(reply[0].optJSONObject("data").optString("token"));
		session.setPhantomSession(false);
		session.saveToSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Waits for the screen the activity starts next and brings it up with that intent. */
	static Activity next(Activity from) {
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return open(shadowOf(from).getNextStartedActivity());
	}

	static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The first fragment of the type the activity holds, once it is there. */
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		Object[] found = new Object[1];
		StandIn.await(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (type.isInstance(f) && f.getView() != null)
					found[0] = f;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static ListView list(View root, int id) {
		ListView list = (ListView) root.findViewById(id);
		assertNotNull(list);
		return list;
	}
}
