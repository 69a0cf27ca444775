package com.elvovel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.auth.Login;
import com.elvovel.util.AsyncTaskHelper;

import java.util.function.Function;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support for the news area: the launcher path, a returning user's login and screen hand-offs. */
final class NewsFlow {
	private NewsFlow() {
	}

	/** The per-process flags as at a fresh start (StandIn renews the session): tests of one class share the process. */
	static void fresh() {
		FanscupActivity.stopGoingToReLogin = false;
		FanscupActivity.viralization = null;
	}

	/** Starts the app from its launcher and returns the home screen it opens. */
	static HomeActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), InitActivity.class));
	}

	/** Starts the launcher with the given intent, as a notification does. */
	static HomeActivity launch(Intent intent) {
		return (HomeActivity) next(Robolectric.buildActivity(InitActivity.class, intent).setup().get());
	}

	/** Taps the drawer row of the given title and returns the screen it opens. */
	static Activity drawer(Activity activity, int title) {
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textViewMenuActionsItem)).getText().toString().equals(activity.getString(title))) {
				list.performItemClick(row, i, i);
				return next(activity);
			}
		}
		throw new AssertionError("no drawer row " + activity.getString(title));
	}

	/** A returning user: the session holds the token of a real login, as the login screen leaves it. */
	static void loggedIn(String user, String password) {
		Session session = Session.getInstance();
		session.setToken(call(l -> new Login(l, user, password)).optString("token"));
		session.setUsername(user);
		session.setPhantomSession(false);
		session.saveToSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Sends a request of the app straight to the stand-in and returns the data of its reply. */
	static JSONObject call(Function<Method.OnMethodResponseListener, Method> request) {
		JSONObject[] reply = new JSONObject[1];
		AsyncTaskHelper.startMyTask(request.apply((m, r) -> reply[0] = r));
		StandIn.await(() -> reply[0] != null);
		return reply[0].optJSONObject("data");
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

	/** The adapter of a list, without the wrapper that its header and footer rows bring. */
	static ListAdapter adapter(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The rows of a list that shows a JSON array. */
	static JSONArray rows(ListView list) {
		return ((JSONArrayAdapter) adapter(list)).getArray();
	}
}
