/*
 * Covers the launcher's routing and Home. A fresh install with a default team becomes a guest with
 * a token and reaches Home, a stored login loads the profile, and no token with no default team
 * opens the start wizard. Further tests check Home's eight-tab pager with its feed and news, the
 * drawer's rows for a guest and a user with header and unread badge, and the publish buttons. The
 * last test opens com.elvovel.Test against a server that finds no teams. Each test launches
 * through ShellFlow and uses StandIn.await to wait for the app's background requests.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's routing, the home screen's pager, the drawer and the publish buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aFreshInstallWithTheDefaultTeamGetsAGuestAccountAndHome() throws Exception {
		HomeActivity home = ShellFlow.launchHome();
		// A fresh guest launch reaches Home with this extra true; the stored-login test below
		// expects it false.
		assertTrue(home.getIntent().getBooleanExtra("Pending notifications", false));
		Session session = Session.getInstance();
		assertTrue(session.isPhantomSession());
		assertNotNull(session.getToken(home));
		// The guest's favourite team is the default team, item 1.
		assertEquals("1", session.getFavoriteTeam().item_id);
	}

	@Test
	public void aStoredTokenLoadsTheProfileAndOpensHome() throws Exception {
		ShellFlow.logIn("demo", "demo123");
		HomeActivity home = ShellFlow.launchHome();
		// The default here is true, so the assertion passes only if the extra is present and
		// false.
		assertFalse(home.getIntent().getBooleanExtra("Pending notifications", true));
		assertEquals("demo", Session.getInstance().getUserProfile().userName);
	}

	@Test
	public void withoutTokenAndDefaultTeamTheStartWizardOpens() throws Exception {
		AccountsFlow.noDefaultTeam();
		// The launcher is opened directly rather than through launchHome, since Home is not
		// expected here.
		ShellFlow.open(ShellFlow.app().getPackageManager().getLaunchIntentForPackage(ShellFlow.app().getPackageName()));
		assertNotNull(ShellFlow.awaitStarted(WizardStartActivity.class));
	}

	@Test
	public void homeShowsTheTeamsTabsWithItsFeedAndNews() throws Exception {
		HomeActivity home = ShellFlow.launchHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		String[] titles = {"Feed", "News", "Photos", "Videos", "Results", "Table", "Calendar", "Poll"};
		// The pager must have exactly these eight titles, in this order.
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		ListView feed = (ListView) home.findViewById(R.id.feed_list);
		// The feed fills after its request returns; the test waits until it has more than one row.
		StandIn.await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
		pager.setCurrentItem(1);
		// After switching to the News tab, the pager's whole view tree is searched for the
		// headline.
		StandIn.await(() -> shows(pager, "ROJO TAKE THE LEAD"));
	}

	@Test
	public void theDrawerListsTheRowsOfAGuestAndOfAUserWithHeaderAndUnreadBadge() throws Exception {
		HomeActivity guest = ShellFlow.launchHome();
		ListView rows = (ListView) guest.findViewById(R.id.left_drawer);
		// A guest's drawer has nine rows, and row 0 is login.
		assertEquals(9, rows.getAdapter().getCount());
		ShellFlow.drawerRow(guest, 0, R.string.login);
		assertEquals(LoginActivity.class.getName(), ShellFlow.awaitStarted(LoginActivity.class).getComponent().getClassName());

		ShellFlow.logIn("demo", "demo123");
		HomeActivity user = ShellFlow.launchHome();
		ListView userRows = (ListView) user.findViewById(R.id.left_drawer);
		// Waits until both the tenth row and the badge appear, since they come from requests that
		// finish after launch.
		StandIn.await(() -> userRows.getAdapter().getCount() == 10 && badge(userRows) != null);
		// The demo user has one unread message in the server's data.
		assertEquals("1", badge(userRows));
		assertEquals("demo", ((TextView) user.findViewById(R.id.textViewSlidingMenuHeaderTitle)).getText().toString());
		assertEquals("Demo Fan", ((TextView) user.findViewById(R.id.textViewSlidingMenuHeaderSubTitle)).getText().toString());

		// screens[i] pairs with titles[i]; Teams and Players both open TeamPlayerListsActivity.
		Class<?>[] screens = {HomeActivity.class, WhatIFollowActivity.class, TeamPlayerListsActivity.class,
				TeamPlayerListsActivity.class, ProfileActivity.class, NotificationsTeamsActivity.class, ShoutsMapActivity.class};
		int[] titles = {R.string.my_team, R.string.feed, R.string.teams, R.string.players, R.string.my_profile,
				R.string.notifications, R.string.shouts_map};
		// The loop starts at 1 because row 0, My team, is Home itself.
		for (int i = 1; i < screens.length; i++) {
			ShellFlow.drawerRow(user, i, titles[i]);
			assertNotNull(ShellFlow.awaitStarted(screens[i]));
		}
		ShellFlow.drawerRow(user, 8, R.string.share_this_app);
		// The share intent is the next activity started after those the loop consumed, so
		// getNextStartedActivity reads it directly.
		assertEquals(Intent.ACTION_SEND, shadowOf(user).getNextStartedActivity().getAction());
	}

	@Test
	public void thePublishButtonsOpenTheUploadChoiceAndTheShoutsMap() throws Exception {
		HomeActivity home = ShellFlow.launchHome();
		home.findViewById(R.id.action_button).performClick();
		// The action button reveals the publish options over a background layout.
		assertEquals(View.VISIBLE, home.findViewById(R.id.background_layout).getVisibility());
		home.findViewById(R.id.action_button_camera).performClick();
		// The camera option shows an upload dialog whose list starts with camera and gallery.
		AlertDialog upload = ShellFlow.latestDialog();
		ListView choices = (ListView) upload.findViewById(R.id.list_multimedia);
		assertEquals("Image from camera", choices.getAdapter().getItem(0));
		assertEquals("Image from gallery", choices.getAdapter().getItem(1));

		home.findViewById(R.id.action_button).performClick();
		home.findViewById(R.id.action_button_shouts).performClick();
		Intent shouts = ShellFlow.awaitStarted(ShoutsMapActivity.class);
		// The default is false, so the flag must be present and true.
		assertTrue(shouts.getBooleanExtra("extraShowPublishShout", false));
	}

	@Test
	public void theSearchTestScreenOpensAndASearchWithoutTeamsLeavesItOpen() throws Exception {
		// The rule's server is stopped so this one can take the same port, the port of
		// config_api_base_url, and answer the team search with an empty records list.
		standIn.server.stop();
		HttpServer noTeams = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(ShellFlow.app().getString(R.string.config_api_base_url)).getPort()), 0);
		boolean[] searched = {false};
		noTeams.createContext("/main/wizardSearchTeams", exchange -> {
			byte[] reply = "{\"status\":{\"code\":200},\"data\":{\"records\":[]}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
			// searched is set only after the body is written and the stream closed.
			searched[0] = true;
		});
		noTeams.start();
		try {
			// The class name is written in full because the unqualified Test here is JUnit's
			// annotation.
			com.elvovel.Test screen = Robolectric.buildActivity(com.elvovel.Test.class).setup().get();
			// The reply reaches the screen once the request's task has ended.
			StandIn.await(() -> searched[0] && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
			// A further 100 ms of looper time lets posted or delayed work run before the check.
			StandIn.idle(100);
			assertFalse(screen.isFinishing());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails; a delay of 0
			// stops it at once.
			noTeams.stop(0);
		}
	}

	/**
	 * Walks the view tree depth first and returns true at the first TextView whose text matches;
	 * contentEquals compares styled text by its characters.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String badge(ListView rows) {
		// Row 4 is My profile in a logged-in user's drawer; the method returns the count shown
		// there, or null when its container is not VISIBLE.
		View row = rows.getAdapter().getView(4, null, rows);
		View badge = row.findViewById(R.id.comments_count_menu_container);
		return badge.getVisibility() == View.VISIBLE
				? ((TextView) row.findViewById(R.id.comments_count_menu_number)).getText().toString() : null;
	}
}
