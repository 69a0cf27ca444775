/*
 * Logs the demo user in, opens Home and taps the drawer's logout row, then checks four things:
 * Home finishes, the session's token and real-user flag are cleared, the app restarts through
 * InitActivity with a cleared task into a guest (phantom) session, and the server refuses the old
 * token.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.CheckRascaGana;
import com.elvovel.util.AsyncTaskHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 item 6: logout from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ShellLogoutTest {
	/**
	 * Before each test, StandIn copies a new Session's instance fields onto the singleton and
	 * starts a new ApiServer; after the test it stops that server.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void logoutEndsTheSessionClosesHomeAndStartsAgainAsAGuest() throws Exception {
		ShellFlow.logIn("demo", "demo123");
		// The token is read before logout so it can be sent once more at the end, when the session
		// no longer holds it.
		String token = Session.getInstance().getToken(ShellFlow.app());
		HomeActivity home = ShellFlow.launchHome();
		// Row 9 exists only in a logged-in user's ten-row drawer, where it is logout; a guest's
		// drawer has nine rows, as ShellStartTest checks.
		ShellFlow.drawerRow(home, 9, R.string.logout);
		assertTrue(home.isFinishing());
		assertNull(Session.getInstance().getToken(ShellFlow.app()));
		assertFalse(Session.getInstance().isRealUserLoggedIn());

		// With FLAG_ACTIVITY_CLEAR_TASK, the relaunch leaves none of the logged-out user's screens
		// under the new one.
		Intent init = ShellFlow.awaitStarted(InitActivity.class);
		assertTrue((init.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		ShellFlow.open(init);
		ShellFlow.follow(HomeActivity.class);
		assertTrue(Session.getInstance().isPhantomSession());

		// the server has ended the session: the old token is refused
		JSONObject[] reply = {null};
		Method.OnMethodResponseListener listener = (method, response) -> reply[0] = response;
		// CheckRascaGana serves only as a call that needs a token; the test reads the reply's
		// status code, not its data.
		AsyncTaskHelper.startMyTask(new CheckRascaGana(listener, token));
		StandIn.await(() -> reply[0] != null);
		// 1003 is the status this test expects for a token the server no longer accepts.
		assertEquals(1003, ResponseParser.getStatusCode(reply[0]));
	}
}
