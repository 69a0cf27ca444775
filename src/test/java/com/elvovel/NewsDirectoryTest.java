/*
 * Opens the teams and players directory from the home drawer and checks its Featured and Following
 * tabs. It also covers following and unfollowing from the rows, the search menu, and a team's
 * profile with its tabs, update menu, back stack tracking and album back presses. A tab's fragment
 * is found by the tag the pager's fragment adapter gives it. Rows are built through the adapter's
 * getView, then read or clicked.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.widget.SearchAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 8, jobs 8-9: the teams and players directory and a team's profile. */
@RunWith(RobolectricTestRunner.class)
public class NewsDirectoryTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void demoIsLoggedIn() throws Exception {
		NewsFlow.fresh();
		NewsFlow.loggedIn("demo", "demo123");
	}

	/** The list of a tab of the directory, once its rows are in. */
	private static SearchAdapter tab(TeamPlayerListsActivity screen, int position, int rows) {
		// A ViewPager fragment adapter tags each page's fragment as android:switcher:<pager
		// id>:<position>. That lets a tab be found without a reference to its fragment.
		String tag = "android:switcher:" + R.id.viewpager + ":" + position;
		// Waits until the tab exists, has a view and a list with an adapter, and that adapter
		// holds exactly the expected number of rows. A tab not created yet only fails the check,
		// so the await keeps polling.
		StandIn.await(() -> {
			Fragment tab = screen.getSupportFragmentManager().findFragmentByTag(tag);
			ListView list = tab == null || tab.getView() == null ? null : (ListView) tab.getView().findViewById(R.id.list_teams_and_players);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
		});
		return (SearchAdapter) ((ListView) screen.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.list_teams_and_players)).getAdapter();
	}

	/** The view of the row with the given name, as the list shows it. */
	private static View row(SearchAdapter rows, String name) {
		// Matches on each item's nombre field. Returns a row built with no view to reuse, so
		// clicks reach listeners bound to that item.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).nombre.equals(name))
				return rows.getView(i, null, null);
		throw new AssertionError("no row " + name);
	}

	private static String follow(SearchAdapter rows, String name) {
		return ((TextView) row(rows, name).findViewById(R.id.follow)).getText().toString();
	}

	@Test
	public void playersDirectoryListsFeaturedAndFollowedPlayersFollowsUnfollowsAndSearches() {
		TeamPlayerListsActivity players = (TeamPlayerListsActivity) NewsFlow.drawer(NewsFlow.launch(), R.string.players);
		assertEquals("Players", players.getSupportActionBar().getTitle().toString());
		ViewPager pager = (ViewPager) players.findViewById(R.id.viewpager);
		assertEquals("Featured", pager.getAdapter().getPageTitle(0).toString());
		assertEquals("Following", pager.getAdapter().getPageTitle(1).toString());
		// Featured lists seven players, and Following lists one already followed.
		SearchAdapter featured = tab(players, 0, 7);
		tab(players, 1, 1);
		assertEquals("Following", follow(featured, "Pablo Rueda"));
		assertEquals("Follow", follow(featured, "Luis Mora"));

		// Following from the Featured tab takes the Following tab from one row to two and turns
		// the Featured row's label to Following.
		row(featured, "Luis Mora").findViewById(R.id.followLayout).performClick();
		SearchAdapter following = tab(players, 1, 2);
		assertEquals("Following", follow(featured, "Luis Mora"));
		// Unfollowing from the Following tab removes that row, leaving one.
		row(following, "Pablo Rueda").findViewById(R.id.followLayout).performClick();
		following = tab(players, 1, 1);
		// The last one unfollowed leaves the tab empty.
		row(following, "Luis Mora").findViewById(R.id.followLayout).performClick();
		tab(players, 1, 0);

		shadowOf(players).clickMenuItem(R.id.searchable_action_bar);
		Intent search = shadowOf(players).getNextStartedActivity();
		assertEquals(SearchTeamPlayersActivity.class.getName(), search.getComponent().getClassName());
		// The extra is read with a default of true, so a missing extra would fail the check just
		// like a team search would.
		assertFalse(search.getBooleanExtra("Extra to check if it is team or player activity", true));
	}

	@Test
	public void teamProfileFromTheDirectoryHasItsTabsUpdatesAndStepsBackOutOfAnAlbum() {
		TeamPlayerListsActivity teams = (TeamPlayerListsActivity) NewsFlow.drawer(NewsFlow.launch(), R.string.teams);
		// The Teams tab lists four teams, and tapping one opens its profile.
		row(tab(teams, 0, 4), "Azul CF").performClick();
		TeamPlayerProfileActivity azul = (TeamPlayerProfileActivity) NewsFlow.next(teams);
		assertEquals("Azul CF", azul.getSupportActionBar().getTitle().toString());
		ViewPager pager = (ViewPager) azul.findViewById(R.id.viewpager);
		// Eight tabs, the second titled News; the news fragment's first item comes from the team's
		// data.
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("News", pager.getAdapter().getPageTitle(1).toString());
		NewsListFragment news = NewsFlow.fragment(azul, NewsListFragment.class);
		StandIn.await(() -> news.getCollectionInfo().getCollection() != null);
		assertEquals("Azul sign a keeper", news.getCollectionInfo().getCollection().optJSONObject(0).optString("news_title"));

		// The update menu must give the news fragment a new view; the await compares it against
		// the one held before.
		View before = news.getView();
		shadowOf(azul).clickMenuItem(R.id.update);
		StandIn.await(() -> news.getView() != null && news.getView() != before);
		assertNotSame(before, news.getView());

		// Leaving a screen pushed on the back stack tracks the news page again.
		FragmentManager fragments = azul.getSupportFragmentManager();
		int tracked = ShadowLog.getLogsForTag("Tracker").size();
		// An empty transaction is pushed and popped to cause a back stack change. The log entry at
		// the earlier log size is the first Tracker line written after it.
		fragments.beginTransaction().addToBackStack(null).commit();
		fragments.executePendingTransactions();
		fragments.popBackStackImmediate();
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(tracked).msg.contains("TeamPlayerProfileActivity/NewsListFragment"));

		pager.setCurrentItem(2);
		// onPhotosBackPressedDelegate is set once the photos tab's fragment is in place. The test
		// waits for it and for that fragment's view.
		StandIn.await(() -> azul.onPhotosBackPressedDelegate != null && ((Fragment) azul.onPhotosBackPressedDelegate).getView() != null);
		MultimediaAlbumFragment photos = (MultimediaAlbumFragment) azul.onPhotosBackPressedDelegate;
		Gallery albums = (Gallery) photos.getView().findViewById(R.id.gallery);
		StandIn.await(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
		albums.performItemClick(null, 0, 0);
		StandIn.idle(200);
		// After an album is opened, the first back press is taken by the photos tab and the
		// activity stays open; only the second press finishes it.
		azul.onBackPressed();
		assertFalse(azul.isFinishing());
		azul.onBackPressed();
		assertTrue(azul.isFinishing());
	}
}
