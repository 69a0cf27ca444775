package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvovel.model.Team;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Test support of the accounts tests: follows the app from screen to screen as a user would. */
final class AccountsFlow {
	private AccountsFlow() {
	}

	/** The screen the given one started last, created, resumed and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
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

	/** Waits for a list to show rows and returns the view of the row whose text holds the name. */
	static View row(Activity activity, int listId, int childId, String name) {
		ListView list = (ListView) activity.findViewById(listId);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((android.widget.TextView) row.findViewById(R.id.search_name)).getText().toString().equalsIgnoreCase(name))
				return row.findViewById(childId);
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * The session as a build without default team (config_siteId "-1") makes it at a fresh install:
	 * default, current and favourite team without id.
	 */
	static void noDefaultTeam() throws ReflectiveOperationException {
		for (String name : new String[] {"defaultTeam", "currentTeam", "favoriteTeam"}) {
			Field field = Session.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(Session.getInstance(), new Team(null, null, null));
		}
	}
}
