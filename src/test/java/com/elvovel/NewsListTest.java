/*
 * Robolectric tests of the home screen's team news list and of the news detail screen, run against
 * the StandIn rule's server, whose seed, delays and failures each test sets before it acts.
 * newsTab waits until the list fragment holds its first page, and open taps a row and waits for
 * the detail fragment of the screen that the tap starts. Replies arrive asynchronously, so each
 * test waits with StandIn.await on the state a reply changes instead of reading it right after the
 * action. The @Before call clears the static flags that earlier tests in the same process may have
 * set.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.ResponseParser;
import com.elvovel.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, jobs 1-2: the team news list of the home screen and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void freshStart() throws Exception {
		// Static FanscupActivity flags outlive a test, so without this reset one test's relogin or
		// viralization state would carry into the next.
		NewsFlow.fresh();
	}

	private static NewsListFragment newsTab(FanscupActivity host) {
		NewsListFragment news = NewsFlow.fragment(host, NewsListFragment.class);
		// The fragment can exist before its first page arrives; waiting for a non-null collection
		// lets callers read the list straight away.
		StandIn.await(() -> news.getCollectionInfo().getCollection() != null);
		return news;
	}

	/** Taps a row of the news list and returns the news screen it opens with its detail fragment. */
	private static NewsDetailFragment open(FanscupActivity host, NewsListFragment news, int row) {
		ListView list = NewsFlow.list(news.getView(), R.id.list);
		// A null view is enough here: the row index is passed as both the position and the id.
		list.performItemClick(null, row, row);
		// The cast is needed because fragment() takes a FragmentActivity and next() returns a
		// plain Activity.
		return NewsFlow.fragment((TeamNewsActivity) NewsFlow.next(host), NewsDetailFragment.class);
	}

	private static String text(NewsDetailFragment detail, int id) {
		return ((TextView) detail.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void homeNewsTabListsTheTeamNewsAndLoadsTheNextPageAtTheEnd() {
		NewsListFragment news = newsTab(NewsFlow.launch());
		CollectionInfo info = news.getCollectionInfo();
		// The first page holds 5 items while getRecords reports 7 in all, so a second page of 2
		// remains.
		assertEquals(5, info.getCollection().length());
		assertEquals(7, info.getRecords());

		// Selecting position 4, the last loaded row, reaches the end of the list and starts the
		// next page load; the wait ends when both pages make 7 items.
		NewsFlow.list(news.getView(), R.id.list).setSelection(4);
		StandIn.await(() -> info.getCollection().length() == 7);
		assertEquals("Season preview", info.getCollection().optJSONObject(6).optString("news_title"));
	}

	@Test
	public void withAdRowsInTheListTheLastNewsPageIsStillLoaded() throws Exception {
		// One ad row after every second news item, and six news of the team: the first page then
		// holds five news and two ads, seven rows for six records.
		standIn.server.seed().getJSONObject("settings").put("step_news_api", 2);
		// Moving the seventh news item to page 2 leaves six news for the first page.
		standIn.server.seed().getJSONArray("news").getJSONObject(6).put("page", "2");
		NewsListFragment news = newsTab(NewsFlow.launch());
		JSONArray rows = news.getCollectionInfo().getCollection();
		assertEquals(NewsItem.AD, rows.getJSONObject(2).getString("type"));
		assertEquals(NewsItem.AD, rows.getJSONObject(5).getString("type"));

		// The last row is index 6. The appended page brings one more row, for 8 in all, with the
		// moved item at index 7.
		NewsFlow.list(news.getView(), R.id.list).setSelection(rows.length() - 1);
		StandIn.await(() -> rows.length() == 8);
		assertEquals("New kit", rows.getJSONObject(7).getString("news_title"));
	}

	@Test
	public void aFailedFirstNewsPageEndsTheSpinnerAndShowsTheEmptyList() {
		// Only the next news list request fails. newsTab is not used because the collection never
		// arrives.
		standIn.server.answerNext("news/getListFanscup", 500);
		NewsListFragment news = NewsFlow.fragment(NewsFlow.launch(), NewsListFragment.class);
		// The toast text comes from ResponseParser for status 500, so the test matches it exactly
		// rather than repeating the text.
		StandIn.await(() -> ShadowToast.showedToast(ResponseParser.getStatusCodeString(RuntimeEnvironment.getApplication(), 500)));
		assertEquals(View.GONE, news.getView().findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, news.getView().findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void aLikeWhoseAnswerComesAfterTheUserMovedOnLeavesTheNextItemsIconAsItIs() throws Exception {
		// The login comes before launch so that the session already holds a token when the home
		// screen starts.
		NewsFlow.loggedIn("demo", "demo123");
		HomeActivity home = NewsFlow.launch();
		NewsListFragment news = newsTab(home);
		NewsDetailFragment detail = open(home, news, 0);
		TextView icon = (TextView) detail.getView().findViewById(R.id.votes_icon);
		// The icon colour is taken before the like so it can be compared once the user has moved
		// on.
		int notLiked = icon.getCurrentTextColor();
		// first is the list's own JSON object; the awaits below see the like and the late vote
		// count written into this same object.
		JSONObject first = news.getCollectionInfo().getCollection().getJSONObject(0);
		int votes = first.optInt("news_votes");

		// The counts that follow the like come late; meanwhile the user steps to the next news.
		standIn.server.delayNext("news/getDetailFanscup", 1000);
		detail.getView().findViewById(R.id.like).performClick();
		StandIn.await(() -> first.optInt("likeit") == 1);
		detail.getView().findViewById(R.id.next).performClick();
		// Once the late reply has raised the first item's votes, the screen must still show the
		// second item and its icon must keep the not-liked colour.
		StandIn.await(() -> first.optInt("news_votes") == votes + 1);
		assertEquals("Rueda renews", text(detail, R.id.title));
		assertEquals(notLiked, icon.getCurrentTextColor());
	}

	@Test
	public void newsDetailStepsPastTheLoadedPageLikesUnlikesAndShares() {
		NewsFlow.loggedIn("demo", "demo123");
		HomeActivity home = NewsFlow.launch();
		NewsListFragment news = newsTab(home);
		// Row 4 is the fifth item, the last one on the first page.
		NewsDetailFragment detail = open(home, news, 4);
		assertEquals("Youth team wins", text(detail, R.id.title));
		assertEquals("newsdesk", text(detail, R.id.user));

		// The fifth item is the last one the list holds: "next" loads the list's second page.
		detail.getView().findViewById(R.id.next).performClick();
		StandIn.await(() -> news.getCollectionInfo().getCollection().length() == 7);
		// The title checks show that the first "next" only loaded the page: this tap shows the
		// item after the fifth, and "previous" then returns to the fifth.
		detail.getView().findViewById(R.id.next).performClick();
		assertEquals("New kit", text(detail, R.id.title));
		detail.getView().findViewById(R.id.previous).performClick();
		assertEquals("Youth team wins", text(detail, R.id.title));
		detail.getView().findViewById(R.id.next).performClick();

		View like = detail.getView().findViewById(R.id.like);
		like.performClick();
		// Each tap waits for the server's count; liking moves it from 0 to 1, and unliking moves
		// it back to 0.
		StandIn.await(() -> text(detail, R.id.votes).equals("1"));
		assertEquals(1, detail.getCurrentItem().optInt("likeit"));
		like.performClick();
		StandIn.await(() -> text(detail, R.id.votes).equals("0"));

		Activity screen = detail.getActivity();
		// The share action starts a chooser; the intent that carries the link travels inside it as
		// EXTRA_INTENT.
		shadowOf(screen).clickMenuItem(R.id.news_share);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/news/606", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void likeAsksGuestsToLogInAndOtherTeamsFansToParticipateFromTheirOwnTeam() throws Exception {
		// There is no login here, so the like comes from a guest and must bring up the login
		// dialog.
		HomeActivity home = NewsFlow.launch();
		NewsDetailFragment detail = open(home, newsTab(home), 0);
		detail.getView().findViewById(R.id.like).performClick();
		String title = RuntimeEnvironment.getApplication().getString(R.string.login_required);
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A fan of team 1, not gold, on the news of team 2, opened from its profile screen.
		NewsFlow.loggedIn("demo", "demo123");
		Intent profile = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerProfileActivity.class)
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, "2").putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, "Azul CF");
		// The profile screen is opened straight from an intent, without the launcher, so its news
		// list is team 2's.
		TeamPlayerProfileActivity team = (TeamPlayerProfileActivity) NewsFlow.open(profile);
		NewsListFragment news = newsTab(team);
		assertEquals("Azul sign a keeper", news.getCollectionInfo().getCollection().getJSONObject(0).getString("news_title"));
		// Clearing the dialogs means the next getLatestAlertDialog returns only the dialog raised
		// by this like.
		ShadowAlertDialog.reset();
		detail = open(team, news, 0);
		detail.getView().findViewById(R.id.like).performClick();
		String message = RuntimeEnvironment.getApplication().getString(R.string.participate_in_your_team);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused like must leave likeit at 0 on the current item.
		assertEquals(0, detail.getCurrentItem().getInt("likeit"));
	}
}
