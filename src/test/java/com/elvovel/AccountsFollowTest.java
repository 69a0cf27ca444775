/*
 * Drives the follow-related screens end to end through the AccountsFlow helpers and the StandIn
 * rule. Results are checked on screen and in the profile the server returns. The helpers turn
 * profile lists into id strings like "[1, 3]", count the success lines a screen logged under a
 * tag, and fetch a team's notification check box from an expandable list. Server answers come
 * after the click, so tests wait on conditions through StandIn.await instead of asserting at once.
 * Most tests log a given user in first, so their expected ids rest on that user's data on the
 * server.
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.elvovel.api.auth.Signup;
import com.elvovel.model.ModelItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Issue 7 jobs 6 to 9 and 12, issue 13: the favourite team asked again, follows from the search lists with
 * their notifications, the teams and players search, the notification settings and the feed of
 * what the user follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsFollowTest {
	/**
	 * A fresh rule for each test; its server field lets a test delay the next answer of one
	 * endpoint.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Favourite team ids of the current profile, as a string such as "[4]", so a wait can compare
	 * it with a literal.
	 */
	private static String teams() {
		return ids(AccountsFlow.profile().favoriteTeams);
	}

	/**
	 * Collects the item ids in list order and joins them in List.toString form: ids 1 and 3 give
	 * "[1, 3]", and an empty list gives "[]". Because order is kept, the expected strings also fix
	 * the order the profile lists them in.
	 */
	private static String ids(List<? extends ModelItem> items) {
		List<String> ids = new ArrayList<>();
		for (ModelItem item : items)
			ids.add(item.item_id);
		return ids.toString();
	}

	/** How many notification settings the screens of the given log tag have sent. */
	private static int sent(String tag) {
		// Only lines whose message is exactly this text are counted; other messages under the same
		// tag add nothing. A second successful send under the same tag takes the count from 1 to
		// 2.
		int sent = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			sent += item.msg.equals("Notification config send OK") ? 1 : 0;
		return sent;
	}

	/** The notification check box of the given kind (0 match, 1 news) of the team at the given row. */
	private static CheckBox notification(ExpandableListView list, int team, int kind) {
		// Builds the child row afresh through the adapter instead of reading a laid-out view, so
		// it reflects the adapter's state at the time of the call. The isLastChild argument is
		// true only for kind 1, the last of the two kinds.
		return (CheckBox) list.getExpandableListAdapter().getChildView(team, kind, kind == 1, null, list).findViewById(R.id.checkNotification);
	}

	@Test
	public void aUserWithoutFavouriteTeamChoosesOneAtTheStart() throws Exception {
		// Unlike the other suites, this one starts with freshInstall(false), then signs up through
		// the API call rather than the registration screen. The new account logs in with the same
		// password it signed up with.
		AccountsFlow.freshInstall(false);
		AccountsFlow.call(l -> new Signup(l, "Leo", "Paz", "leopaz", "leo@example.com", "secret1", "secret1",
				Signup.Gender.MALE, 1, 2, 1990, "0"));
		AccountsFlow.loggedIn("leopaz", "secret1");
		WizardFavoriteTeam favorite = AccountsFlow.launch(WizardFavoriteTeam.class);
		// The first wizard step shows no back button.
		assertFalse(favorite.findViewById(R.id.buttonBackWizard).isShown());
		// Pressing next before any team is picked leaves the wizard open.
		click(favorite, R.id.buttonNextWizard);
		assertFalse(favorite.isFinishing());
		// Taps the star in the row showing Amarillo CD; the wait below expects that team, id 4, to
		// be the only favourite.
		row(favorite, R.id.list_teams_and_players, R.id.favoritestar, "Amarillo CD").performClick();
		click(favorite, R.id.buttonNextWizard);
		next(favorite, HomeActivity.class);
		// Waits until the server-side profile holds exactly team 4.
		StandIn.await(() -> teams().equals("[4]"));
		// The next launch, with the session's teams as a new process has them, finds the choice kept.
		AccountsFlow.noDefaultTeam();
		AccountsFlow.launch(HomeActivity.class);
		// The session's favourite after the relaunch is the team picked in the wizard.
		assertEquals("4", AccountsFlow.session.getFavoriteTeam().item_id);
	}

	@Test
	public void theFeedOfWhatTheUserFollowsTurnsItsMatchesStrip() {
		AccountsFlow.loggedIn("demo", "demo123");
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		// Opens the feed through the drawer entry titled with the feed string; next yields the
		// WhatIFollowActivity that home started.
		AccountsFlow.drawer(home, R.string.feed);
		WhatIFollowActivity feed = next(home, WhatIFollowActivity.class);
		ViewPager strip = (ViewPager) feed.findViewById(R.id.viewpager);
		StandIn.await(() -> strip.getAdapter() != null);
		// For demo, the strip must be visible and hold more than one page.
		assertTrue(strip.isShown() && strip.getAdapter().getCount() > 1);
		ListView list = (ListView) feed.findViewById(R.id.feed_list);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The strip moves to its second page, index 1, without the test swiping it.
		StandIn.await(() -> strip.getCurrentItem() == 1);
	}

	@Test
	public void teamsFollowedFromTheFeedGetTheirNotificationsAndJoinTheMatchesStrip() {
		AccountsFlow.loggedIn("ana", "ana123");
		// The feed is built directly rather than from the drawer. It stays alive while the add
		// screens run, so its strip can be seen to grow.
		WhatIFollowActivity feed = Robolectric.buildActivity(WhatIFollowActivity.class).setup().get();
		ViewPager strip = (ViewPager) feed.findViewById(R.id.viewpager);
		StandIn.await(() -> strip.getAdapter() != null);
		// Page count before the follow, compared against after the follow.
		int matches = strip.getAdapter().getCount();
		AccountsFlow.menu(feed, R.id.add_teams);
		AddTeamsActivity add = next(feed, AddTeamsActivity.class);
		// Tapping the follow area of Verde UD adds team 3 after ana's team 1, giving "[1, 3]".
		row(add, R.id.list_teams_and_players, R.id.followLayout, "Verde UD").performClick();
		StandIn.await(() -> teams().equals("[1, 3]"));
		StandIn.await(() -> strip.getAdapter().getCount() > matches);
		// Following is expected to log exactly two successful notification sends under
		// SearchAdapter.
		StandIn.await(() -> sent("SearchAdapter") == 2);

		// A fresh settings screen then shows the new team at group 1 with both its match (0) and
		// news (1) boxes checked.
		NotificationsTeamsActivity notifications = Robolectric.buildActivity(NotificationsTeamsActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) notifications.findViewById(R.id.listTeamNotifications);
		StandIn.await(() -> list.getExpandableListAdapter() != null);
		assertTrue(notification(list, 1, 0).isChecked() && notification(list, 1, 1).isChecked());
		// Tapping the same row on the add screen again unfollows, which leaves "[1]".
		row(add, R.id.list_teams_and_players, R.id.followLayout, "Verde UD").performClick();
		StandIn.await(() -> teams().equals("[1]"));

		AccountsFlow.menu(feed, R.id.add_players);
		AddPlayersActivity players = next(feed, AddPlayersActivity.class);
		ListView found = (ListView) players.findViewById(R.id.list_teams_and_players);
		// Typing "diego" narrows the player search to a single row.
		AccountsFlow.type(players, R.id.editText_search, "diego");
		StandIn.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		row(players, R.id.list_teams_and_players, R.id.followLayout, "Diego Sol").performClick();
		// After the follow, the profile's player ids must come out exactly as listed, in this
		// order.
		StandIn.await(() -> ids(AccountsFlow.profile().favoritePlayers).equals("[101, 102, 104]"));
	}

	@Test
	public void searchingATeamOpensItsProfile() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.teams);
		TeamPlayerListsActivity lists = next(home, TeamPlayerListsActivity.class);
		AccountsFlow.menu(lists, R.id.searchable_action_bar);
		SearchTeamPlayersActivity search = next(lists, SearchTeamPlayersActivity.class);
		Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
		// The search view sits in the toolbar menu, which is filled after setup, so the test waits
		// for the item before taking its action view.
		StandIn.await(() -> toolbar.getMenu().findItem(R.id.searchable_action_bar) != null);
		((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.searchable_action_bar))).setQuery("ver", false);
		ListView list = (ListView) search.findViewById(R.id.list_teams_and_players);
		// The query "ver" matches one row.
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// row returns the matching name view; the click below is made on its parent container.
		View verde = row(search, R.id.list_teams_and_players, R.id.search_name, "Verde UD");
		((View) verde.getParent()).performClick();
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(TeamPlayerProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Verde UD's site id is 3, the same id the follow test expects for that team.
		assertEquals("3", profile.getStringExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID));
	}

	@Test
	public void aLateAnswerToEarlierSearchTextLeavesTheLaterResults() {
		// The intent carries the extra under this literal key set to true; with it, the search
		// opens with four rows before any query.
		SearchTeamPlayersActivity search = Robolectric.buildActivity(SearchTeamPlayersActivity.class,
				new Intent().putExtra("Extra to check if it is team or player activity", true)).setup().get();
		Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
		StandIn.await(() -> toolbar.getMenu().findItem(R.id.searchable_action_bar) != null);
		SearchView query = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.searchable_action_bar));
		ListView list = (ListView) search.findViewById(R.id.list_teams_and_players);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Holds back the server's next answer for main/wizardSearchTeams by 1500, so the reply for
		// "a" arrives after the reply for "az".
		standIn.server.delayNext("main/wizardSearchTeams", 1500);
		query.setQuery("a", false);
		query.setQuery("az", false);
		// The results for "az" arrive first: one row.
		StandIn.await(() -> list.getAdapter().getCount() == 1);
		// The answer to "a" comes in meanwhile.
		for (int i = 0; i < 50; i++)
			StandIn.idle(50);
		// Still one row: the late reply for the earlier text must not replace the newer results.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void notificationSettingsAreSavedPerDevice() {
		AccountsFlow.loggedIn("demo", "demo123");
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.notifications);
		NotificationsTeamsActivity notifications = next(home, NotificationsTeamsActivity.class);
		ExpandableListView list = (ExpandableListView) notifications.findViewById(R.id.listTeamNotifications);
		StandIn.await(() -> list.getExpandableListAdapter() != null);
		// demo's settings list has two groups.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		CheckBox news = notification(list, 1, 1);
		// The news box of the second group starts unchecked.
		assertFalse(news.isChecked());
		news.performClick();
		// One successful send logged under the activity's tag shows the change was sent.
		StandIn.await(() -> sent("NotificationsTeamsActivity") == 1);

		// A new screen instance loads the settings again: news is now checked and match is still
		// unchecked, so only the box that was toggled changed.
		NotificationsTeamsActivity again = Robolectric.buildActivity(NotificationsTeamsActivity.class).setup().get();
		ExpandableListView saved = (ExpandableListView) again.findViewById(R.id.listTeamNotifications);
		StandIn.await(() -> saved.getExpandableListAdapter() != null);
		assertTrue(notification(saved, 1, 1).isChecked());
		assertFalse(notification(saved, 1, 0).isChecked());
	}
}
