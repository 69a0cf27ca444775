/*
 * Tests the match centre with Robolectric. It covers opening it from a feed card, its comments,
 * photos, information and events tabs, the refresh timer, and staying correct through saved state,
 * rotation and late-created views. The helpers read text from views and fresh adapter rows, and
 * tab moves the pager and then waits for that tab's fragment to have a view. Each test logs in
 * through MatchesFlow so requests carry a real token. It then follows the app's own navigation or
 * opens MatchActivity directly with matchId and pageId extras. State that depends on the server is
 * checked through StandIn.await, not at a fixed moment.
 */
package com.elvovel;

import static com.elvovel.MatchesFlow.string;
import static com.elvovel.MatchesFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvovel.model.Team;
import com.elvovel.widget.MatchEventsAdapter;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The match centre (issue 10, job 2): scoreboard, comments with replies, multimedia, information with line-ups, events. */
@RunWith(RobolectricTestRunner.class)
public class MatchCentreTest {
	/**
	 * The rule provides the server; some tests use server.delayNext to slow a reply or server.seed
	 * to change its data.
	 */
	@Rule public StandIn standIn = new StandIn();

	private static ListView list(View root) {
		return (ListView) root.findViewById(R.id.list);
	}

	/**
	 * Asks the adapter for a new row view with no recycled view, so the text comes from the
	 * adapter's current data.
	 */
	private static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/**
	 * In the pager, position 0 is comments, 1 photos, 2 information and 3 events. fragment waits
	 * until a fragment of the type has a view.
	 */
	private static View tab(MatchActivity match, int position, Class<? extends FanscupFragment> type) {
		((ViewPager) match.findViewById(R.id.pager)).setCurrentItem(position);
		return MatchesFlow.fragment(match, type, f -> true).getView();
	}

	/** Job 2: a card of the team feed opens the match centre of a played match. */
	@Test
	public void matchCentreShowsBoardCommentsMediaInformationAndEvents() {
		HomeActivity home = MatchesFlow.launchAs("demo", "demo123");
		// Picks the feed card whose home label reads "ROJO FC"; buttonMatch followed by
		// localTeamSelector then opens the home team's page of that match.
		View card = MatchesFlow.fragment(home, MatchesFragment.class, f -> "ROJO FC".equals(text(f.getView(), R.id.textViewTeamHome))).getView();
		card.findViewById(R.id.buttonMatch).performClick();
		card.findViewById(R.id.localTeamSelector).performClick();
		MatchActivity match = (MatchActivity) MatchesFlow.next(home);

		// The score comes from the server after the screen opens, so the test waits for it instead
		// of asserting at once.
		StandIn.await(() -> "2 - 1".equals(text(match, R.id.result)));
		assertEquals("Rojo FC", text(match, R.id.home));
		assertEquals("Verde UD", text(match, R.id.away));
		// The indicator counts the comments: one from the server now, and two after the send
		// below.
		StandIn.await(() -> "COMMENTS (1)".equals(text(match, R.id.indicator)));

		View comments = tab(match, 0, CommentsFragment.class);
		ListView commentList = list(comments);
		StandIn.await(() -> commentList.getAdapter().getCount() == 1);
		((EditText) comments.findViewById(R.id.comment)).setText("What a comeback");
		comments.findViewById(R.id.send).performClick();
		StandIn.await(() -> "COMMENTS (2)".equals(text(match, R.id.indicator)));
		StandIn.await(() -> commentList.getAdapter().getCount() == 2);
		// Tapping the first comment opens its reply thread. The static parameter shows which item
		// id the thread screen received.
		commentList.performItemClick(commentList.getAdapter().getView(0, null, commentList), 0, 0);
		assertEquals("503", SubCommentsActivity.itemIdParameter);
		View thread = MatchesFlow.fragment((SubCommentsActivity) MatchesFlow.next(match), SubCommentsFragment.class, f -> true).getView();
		((EditText) thread.findViewById(R.id.comment)).setText("Indeed");
		thread.findViewById(R.id.send).performClick();
		// The thread had no replies, so after posting, its list holds just the new one.
		StandIn.await(() -> list(thread).getAdapter().getCount() == 1);

		GridView photos = (GridView) tab(match, 1, MatchPhotosFragment.class).findViewById(R.id.grid);
		StandIn.await(() -> photos.getAdapter().getCount() == 1);

		View info = tab(match, 2, MatchExtraInfoFragment.class);
		// Waits for both the stadium and all three line-up rows. The second row must show an empty
		// away name, not null or text left over from another row.
		StandIn.await(() -> "Estadio Rojo".equals(text(info, R.id.stadium)) && list(info).getAdapter().getCount() == 3);
		assertEquals("Demo League", text(info, R.id.competition));
		assertEquals("Iván Roble", row(list(info), 0, R.id.awayName));
		assertEquals("", row(list(info), 1, R.id.awayName));

		// The events list newest first: the end marker at 0, the 88' goal at 1, the own goal at 2
		// and the start marker at 4. Markers are formatted with an empty name.
		ListView events = list(tab(match, 3, MatchEventsFragment.class));
		StandIn.await(() -> events.getAdapter().getCount() == 5);
		assertEquals(String.format(string(R.string.match_end), ""), row(events, 0, R.id.event));
		assertEquals("88'", row(events, 1, R.id.minute));
		assertEquals(String.format(string(R.string.goal), "Iván Roble"), row(events, 1, R.id.event));
		assertEquals(String.format(string(R.string.own_goal), "Iván Roble"), row(events, 2, R.id.event));
		assertEquals(String.format(string(R.string.match_start), ""), row(events, 4, R.id.event));
	}

	/**
	 * setup() runs create, start, resume and visible, so the returned controller holds a showing
	 * activity.
	 */
	private static ActivityController<MatchActivity> open(String matchId, String pageId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchId", matchId).putExtra("pageId", pageId);
		return Robolectric.buildActivity(MatchActivity.class, intent).setup();
	}

	/**
	 * Counts live threads whose names start with "Timer-", the default prefix of java.util.Timer
	 * threads, to see the refresh timer start and stop.
	 */
	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	/** A live match gets no end marker, an unplayed one no events and a 0 - 0 board; the refresh timer ends with its screen. */
	@Test
	public void eventsFollowTheMatchStateAndTheTimerEndsWithTheScreen() {
		MatchesFlow.launchAs("demo", "demo123");
		long before = timers();
		ActivityController<MatchActivity> live = open("505", "1");
		// Opening a match must add exactly one timer thread.
		assertEquals(before + 1, timers());
		ListView events = list(tab(live.get(), 3, MatchEventsFragment.class));
		// The live match has three events and, unlike the played one, no end marker above its
		// latest goal.
		StandIn.await(() -> events.getAdapter().getCount() == 3);
		assertEquals(String.format(string(R.string.goal), "Pablo Rueda"), row(events, 0, R.id.event));
		assertEquals(String.format(string(R.string.match_start), ""), row(events, 2, R.id.event));
		// Destroying the screen must stop its timer; the wait times out if the thread stays alive.
		live.pause().stop().destroy();
		StandIn.await(() -> timers() == before);

		MatchActivity pending = open("506", "2").get();
		StandIn.await(() -> "0 - 0".equals(text(pending, R.id.result)));
		ListView none = list(tab(pending, 3, MatchEventsFragment.class));
		// The expected count is zero, so there is no state to wait for; idling 500 gives any load
		// a chance to arrive first.
		StandIn.idle(500);
		assertEquals(0, none.getAdapter().getCount());
	}

	/** An event without a player name keeps its text, with no "null" in it. */
	@Test
	public void eventWithoutPlayerNameShowsNoNull() throws Exception {
		MatchEventsAdapter adapter = new MatchEventsAdapter();
		// Both the minute and the player name are null, so the row must show the formatted text
		// with an empty name and an empty minute.
		adapter.setArray(new JSONArray("[{event_action_id: 4, event_min: null, event_player_name: null}]"));
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals(String.format(string(R.string.yellow_card), ""), text(row, R.id.event));
		assertEquals("", text(row, R.id.minute));
	}

	/** A chat board restored from saved state keeps its title. */
	@Test
	public void chatBoardRestoredFromSavedStateKeepsItsTitle() {
		MatchesFlow.launchAs("goldfan", "gold123");
		// The extras mark a team chat board and give its title. The rebuilt activity gets a blank
		// intent, so both must come back from the saved bundle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchId", "509")
				.putExtra("pageId", "3").putExtra("is real chat board team", true).putExtra("action bar title", "Pretemporada");
		ActivityController<MatchActivity> chat = Robolectric.buildActivity(MatchActivity.class, intent).setup();
		Bundle state = new Bundle();
		chat.saveInstanceState(state);
		MatchActivity restored = Robolectric.buildActivity(MatchActivity.class, new Intent()).setup(state).get();
		assertEquals("Pretemporada", restored.getSupportActionBar().getTitle());
		// A chat board has only one tab.
		assertEquals(1, ((ViewPager) restored.findViewById(R.id.pager)).getAdapter().getCount());
	}

	private static boolean loaded(View root, int id) {
		Drawable image = ((ImageView) root.findViewById(id)).getDrawable();
		// An image counts as loaded only when it has a drawable that was not created from the
		// shield resource.
		return image != null && shadowOf(image).getCreatedFromResId() != R.drawable.shield;
	}

	/** Shields the activity sets while the board has no view yet are loaded once it has one. */
	@Test
	public void shieldsSetBeforeTheBoardHasItsViewShowOnceItHasOne() {
		MatchesFlow.launchAs("demo", "demo123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchId", "503").putExtra("pageId", "1");
		// Runs create only, so the board fragment exists but has not started yet; the shield URLs
		// are set during that window.
		ActivityController<MatchActivity> created = Robolectric.buildActivity(MatchActivity.class, intent).create();
		// Commits the pending fragment transactions so that findFragmentById can return the board.
		created.get().getSupportFragmentManager().executePendingTransactions();
		MatchBoardFragment board = (MatchBoardFragment) created.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The image URL is built under the configured API base URL.
		String shield = string(R.string.config_api_base_url) + "/img/red.png";
		board.setHomeShieldURL(shield);
		board.setAwayShieldURL(shield);
		MatchActivity match = created.start().resume().visible().get();
		// Both shields must show a loaded image once start, resume and visible have run.
		StandIn.await(() -> loaded(match.getWindow().getDecorView(), R.id.home_shield) && loaded(match.getWindow().getDecorView(), R.id.away_shield));
	}

	/** A TV logo that arrives before the information tab has its view is shown once it has one. */
	@Test
	public void tvLogoThatArrivesBeforeTheViewShowsInIt() {
		MatchesFlow.launchAs("demo", "demo123");
		MatchExtraInfoFragment info = new MatchExtraInfoFragment();
		// Delays the line-up reply by 500, so the TV logo data arrives while the fragment is still
		// detached and has no view.
		standIn.server.delayNext("match/getLineup", 500);
		// update runs on a fragment that is not attached anywhere; the wait below shows that the
		// update finished.
		info.update("503", "Rojo FC", "Verde UD");
		StandIn.await(() -> info.getLastUpdatedTimeMillis() != 0);
		MatchActivity match = open("506", "2").get();
		// Match 506 only hosts the fragment, which is added to its content view and committed at
		// once so that getView is set.
		match.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commit();
		match.getSupportFragmentManager().executePendingTransactions();
		ImageView tv = (ImageView) info.getView().findViewById(R.id.tv);
		StandIn.await(() -> tv.getDrawable() != null);
	}

	/** The TV logo is loaded into the tab's new view when the tab comes back, and again when it changes. */
	@Test
	public void tvLogoShowsInANewViewAndWhenItChanges() throws Exception {
		MatchesFlow.launchAs("demo", "demo123");
		MatchActivity match = open("503", "1").get();
		ViewPager pager = (ViewPager) match.findViewById(R.id.pager);
		View first = tab(match, 2, MatchExtraInfoFragment.class);
		MatchExtraInfoFragment info = MatchesFlow.fragment(match, MatchExtraInfoFragment.class, f -> true);
		StandIn.await(() -> ((ImageView) first.findViewById(R.id.tv)).getDrawable() != null);
		// Jumping to tab 0 without animation lets the pager drop the information tab's view, and
		// the wait confirms the view is gone.
		pager.setCurrentItem(0, false);
		StandIn.await(() -> info.getView() == null);
		// Coming back gives the tab a new view, and the logo must be loaded again into that view.
		pager.setCurrentItem(2, false);
		StandIn.await(() -> info.getView() != null);
		ImageView tv = (ImageView) info.getView().findViewById(R.id.tv);
		StandIn.await(() -> tv.getDrawable() != null);

		Drawable grey = tv.getDrawable();
		// Changes the seeded logo of tv1 so that the next update returns a different image. update
		// must report true and replace the drawable.
		standIn.server.seed().getJSONObject("tvs").getJSONObject("tv1").put("logo", "red.png");
		assertTrue(info.update("503", "Rojo FC", "Verde UD"));
		StandIn.await(() -> tv.getDrawable() != null && tv.getDrawable() != grey);
	}

	/** A rotated match centre keeps one scoreboard, and its refreshes still reach the tabs it took back. */
	@Test
	public void rotatedMatchCentreKeepsOneBoard() {
		MatchesFlow.launchAs("demo", "demo123");
		ActivityController<MatchActivity> match = open("503", "1");
		CommentsFragment comments = MatchesFlow.fragment(match.get(), CommentsFragment.class, f -> true);
		StandIn.await(() -> comments.getLastUpdatedTimeMillis() > 0);
		// A one-element array lets the lambdas read the latest timestamp after it is reassigned.
		long[] loaded = { comments.getLastUpdatedTimeMillis() };
		// recreate destroys and rebuilds the activity the way a rotation does. Both the restored
		// fragments and any the activity adds are present, so the boards are counted.
		match.recreate();
		match.get().getSupportFragmentManager().executePendingTransactions();
		int boards = 0;
		for (Fragment f : match.get().getSupportFragmentManager().getFragments())
			if (f instanceof MatchBoardFragment) boards++;
		assertEquals(1, boards);
		StandIn.await(() -> "2 - 1".equals(text(match.get(), R.id.result)));
		// The comments reload as they are taken back; a reply posted on the comment screen then
		// reloads them again.
		StandIn.await(() -> comments.getLastUpdatedTimeMillis() > loaded[0]);
		loaded[0] = comments.getLastUpdatedTimeMillis();
		// Lets time pass so that the next load's timestamp can be strictly larger.
		StandIn.idle(20);
		// Delivers the result that the comment screen returns, with request and result code 1; the
		// comments must reload once more.
		match.get().onActivityResult(1, 1, null);
		StandIn.await(() -> comments.getLastUpdatedTimeMillis() > loaded[0]);
	}

	/** Opened with no match while the team has none, the centre says so and asks for no match. */
	@Test
	public void noCurrentMatchLeavesNoMatchToAskFor() {
		MatchesFlow.logIn("demo", "demo123");
		// The activity is built with an empty intent, so it falls back to the session's current
		// team, which has id "9" here.
		Session.getInstance().setCurrentTeam(new Team(null, "9", null));
		MatchActivity match = Robolectric.buildActivity(MatchActivity.class, new Intent()).setup().get();
		StandIn.await(() -> string(R.string.no_match).equals(ShadowToast.getTextOfLatestToast()));
		// With no match to ask for, update(true) must return false.
		assertFalse(match.update(true));
	}
}
