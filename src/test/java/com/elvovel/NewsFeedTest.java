/*
 * Checks the activity feeds: the home feed, team and player feeds, the own profile feed with its
 * wall box, and the followed feed. It also checks a news item opened from a feed row or a
 * notification. Rows are built with FeedAdapter.getView and tapped, and the screens they start are
 * read as intents from the activity's shadow. A page reply can also be handed to the feed
 * fragment's private listener by reflection. Two profile tests replace Robolectric's TabHost
 * shadows with the empty classes declared here.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.main.GetSiteFeed;
import com.elvovel.api.profile.SetMessageForUserFanscup;
import com.elvovel.model.FeedItem;
import com.elvovel.widget.FeedAdapter;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Issue 8, jobs 3, 6 and 7: the activity feeds and a news item opened from a feed or a notification. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void demoIsLoggedIn() throws Exception {
		NewsFlow.fresh();
		NewsFlow.loggedIn("demo", "demo123");
	}

	/** The feed adapter of a list, once its first page is in. */
	private static FeedAdapter rows(ListView list) {
		// Callers get an adapter only once it holds at least one row, meaning the first page is
		// in.
		StandIn.await(() -> list.getAdapter() != null && NewsFlow.adapter(list).getCount() > 0);
		return (FeedAdapter) NewsFlow.adapter(list);
	}

	/**
	 * Finds the first row of the type. With a non-null id it must also match item_id; null accepts
	 * any row of that type, as ad uses it.
	 */
	private static int position(FeedAdapter rows, String type, String id) {
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).type.equals(type) && (id == null || id.equals(rows.getItem(i).item_id)))
				return i;
		throw new AssertionError("no " + type + " row " + id);
	}

	/** Taps a view of a row as the list shows it. */
	private static void tap(FeedAdapter rows, ListView list, int position, int id) {
		// A row built with no view to reuse is bound to that position, so its click listeners act
		// on that item.
		rows.getView(position, null, list).findViewById(id).performClick();
	}

	/** The screen the activity started last, as an intent (the chooser's inner one for a share). */
	private static Intent started(Activity activity) {
		// peek waits without taking the intent. getNextStartedActivity then removes it, so each
		// call reads the next started screen once.
		StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A share starts a chooser, and the text sits in the intent the chooser wraps.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	private static String title(NewsDetailFragment detail) {
		return ((TextView) detail.getView().findViewById(R.id.title)).getText().toString();
	}

	/** Hands the feed the server's reply to its page request, as its request listener gets it. */
	private static void reply(FeedListFragment feed, JSONObject data) throws Exception {
		// ListListener is a non-public inner class of FeedListFragment whose constructor takes the
		// fragment as its outer instance. Hence the lookup by binary name and setAccessible.
		Constructor<?> listener = Class.forName(FeedListFragment.class.getName() + "$ListListener").getDeclaredConstructor(FeedListFragment.class);
		listener.setAccessible(true);
		// Wraps the data in the status envelope with code 200 that the listener reads. The method
		// argument is passed as null.
		JSONObject reply = new JSONObject().put("status", new JSONObject().put("code", 200).put("message", "OK")).put("data", data);
		((Method.OnMethodResponseListener) listener.newInstance(feed)).onMethodResponse(null, reply);
	}

	/** The ad view an ad row of the list shows. */
	private static Object ad(FeedAdapter rows, ListView list) {
		// The first child of the ad container is the ad view itself, compared by identity across
		// reloads.
		return ((ViewGroup) rows.getView(position(rows, FeedItem.AD, null), null, list).findViewById(R.id.adViewFeed)).getChildAt(0);
	}

	@Test
	public void aNewsRowOfTheHomeFeedOpensTheNewsAndItsLikeShowsBackInTheRow() {
		HomeActivity home = NewsFlow.launch();
		ListView list = NewsFlow.list(NewsFlow.fragment(home, TeamFeedFragment.class).getView(), R.id.feed_list);
		FeedAdapter rows = rows(list);
		int at = position(rows, FeedItem.NEW, "601");
		// The row starts at one like. Liking from the detail screen must mark the same feed item
		// liked with two likes, with no reload.
		assertEquals(1, rows.getItem(at).numlikes);

		tap(rows, list, at, R.id.container);
		NewsDetailFragment detail = NewsFlow.fragment((NewFromFeedActivity) NewsFlow.next(home), NewsDetailFragment.class);
		assertEquals("Rojo take the lead", title(detail));
		detail.getView().findViewById(R.id.like).performClick();
		StandIn.await(() -> rows.getItem(at).likeit);
		assertEquals(2, rows.getItem(at).numlikes);
	}

	@Test
	public void aFeedRowReusedForAnItemWithoutAvatarShowsTheDefaultOne() {
		HomeActivity home = NewsFlow.launch();
		ListView list = NewsFlow.list(NewsFlow.fragment(home, TeamFeedFragment.class).getView(), R.id.feed_list);
		FeedAdapter rows = rows(list);
		View row = rows.getView(0, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.feed_avatar);
		StandIn.await(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.user);

		// Row 1's item loses its picture and is bound into the view row 0 used after row 0's photo
		// loaded. The default picture must replace the old photo.
		rows.getItem(1).userPic = "";
		rows.getView(1, row, list);
		StandIn.idle(300);
		assertEquals(R.drawable.user, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aFeedPageMarkedAsTheLastOneShowsAllItsItemsAlsoOneWithoutADate() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerFeedActivity.class)
				.putExtra("bundleTeamPlayerId", "1").putExtra("bundleTeamPlayerName", "Rojo FC");
		TeamPlayerFeedActivity screen = (TeamPlayerFeedActivity) NewsFlow.open(intent);
		FeedListFragment feed = NewsFlow.fragment(screen, FeedListFragment.class);
		ListView list = NewsFlow.list(feed.getView(), R.id.feed_list);
		FeedAdapter rows = rows(list);

		// The team's first page, marked as the last one as a short feed's is, with an item without date.
		JSONObject data = NewsFlow.call(l -> new GetSiteFeed(l, Session.getInstance().getToken(screen), "1", null));
		// put returns the outer feed object, so the chain sets last to the string false and then
		// takes the inner feed object of items.
		JSONObject items = data.getJSONObject("feed").put("last", "false").getJSONObject("feed");
		// The first item under the inner object's first key loses its date.
		items.getJSONArray(items.keys().next()).getJSONObject(0).remove("date");
		// The reload sends a request, and reply hands the edited data to a new listener at once.
		// The await waits for the adapter built from a reply.
		feed.getView().findViewById(R.id.reload_feed).performClick();
		reply(feed, data);
		StandIn.await(() -> NewsFlow.adapter(list) != rows);
		// The row count must equal the length of the inner feed object.
		assertEquals(items.length(), NewsFlow.adapter(list).getCount());
	}

	@Test
	public void aNewsNotificationOpensTheNewsWithItsShareLink() {
		// The extras name the section, item 602 and page 1, delivered to InitActivity;
		// NewsFlow.next gives the screen it starts.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), InitActivity.class).putExtra("Section extra", "noticia")
				.putExtra("ID extra", "602").putExtra("Page Fanscup ID extra", "1");
		Activity screen = NewsFlow.next(NewsFlow.launch(push));
		assertEquals("Rueda renews", title(NewsFlow.fragment((NewFromFeedActivity) screen, NewsDetailFragment.class)));
		shadowOf(screen).clickMenuItem(R.id.news_share);
		// The shared text is the server's base address, then /news/, then the item id.
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/news/602", started(screen).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void homeFeedRowsOpenTheirItemsCommentsAndShareAndLikesLastAcrossAReload() throws Exception {
		// step_feed_api is set in the server's seed settings before launch, so the app starts with
		// that value.
		standIn.server.seed().getJSONObject("settings").put("step_feed_api", 2);
		HomeActivity home = NewsFlow.launch();
		TeamFeedFragment tab = NewsFlow.fragment(home, TeamFeedFragment.class);
		ListView list = NewsFlow.list(tab.getView(), R.id.feed_list);
		FeedAdapter rows = rows(list);
		int photo = position(rows, FeedItem.PHOTO, "405");
		// Liking photo 405 from its row turns likeit on and the count to 2 at once.
		tap(rows, list, photo, R.id.feed_like_layout);
		assertTrue(rows.getItem(photo).likeit);
		assertEquals(2, rows.getItem(photo).numlikes);

		// Each tap is followed by reading the next started intent. Share carries the photo URL,
		// comment carries the photo id, and the container opens MultimediaDetailActivity with
		// photo 405 first in its collection.
		tap(rows, list, photo, R.id.feed_share_layout);
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/img/brown.png", started(home).getStringExtra(Intent.EXTRA_TEXT));
		tap(rows, list, photo, R.id.feed_comment_layout);
		assertEquals("405", started(home).getStringExtra("photoId"));
		tap(rows, list, photo, R.id.container);
		assertEquals(MultimediaDetailActivity.class.getName(), started(home).getComponent().getClassName());
		assertEquals("405", MultimediaDetailActivity.collectionInfoParameter.getCollection().getJSONObject(0).getString("photo_id"));
		// Comments of news 602 open NewsCommentsActivity, whose static newsItem is set to that
		// item.
		tap(rows, list, position(rows, FeedItem.NEW, "602"), R.id.feed_comment_layout);
		assertEquals(NewsCommentsActivity.class.getName(), started(home).getComponent().getClassName());
		assertEquals("602", NewsCommentsActivity.newsItem.item_id);

		// The reload icon rebuilds the list from the server, header and ad included.
		Object adBefore = ad(rows, list);
		tab.getView().findViewById(R.id.reload_feed).performClick();
		StandIn.await(() -> NewsFlow.adapter(list) != rows && NewsFlow.adapter(list).getCount() > 0);
		FeedAdapter reloaded = (FeedAdapter) NewsFlow.adapter(list);
		// The reloaded list keeps one header view.
		assertEquals(1, list.getHeaderViewsCount());
		assertNotSame(adBefore, ad(reloaded, list));
		// The like made before the reload comes back from the server in the new adapter, and
		// unliking from the new rows turns it off.
		photo = position(reloaded, FeedItem.PHOTO, "405");
		assertTrue(reloaded.getItem(photo).likeit);
		assertEquals(2, reloaded.getItem(photo).numlikes);
		tap(reloaded, list, photo, R.id.feed_like_layout);
		assertFalse(reloaded.getItem(photo).likeit);

		// The next page comes when the last row shows; its video plays and has comments.
		int count = reloaded.getCount();
		reloaded.getView(count - 1, null, list);
		StandIn.await(() -> reloaded.getCount() > count);
		// Video 452 appears once the next page is in. Its container tap starts a VIEW intent on
		// the item's URL, and its comment tap passes the video id.
		int video = position(reloaded, FeedItem.VIDEO, "452");
		tap(reloaded, list, video, R.id.container);
		Intent play = started(home);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/img/teal.png", play.getDataString());
		tap(reloaded, list, video, R.id.feed_comment_layout);
		assertEquals("452", started(home).getStringExtra("videoId"));
	}

	/** Robolectric's own TabHost keeps its tabs apart from the TabWidget; the profile's tabs need the real one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty shadow for TabSpec, used together with RealTabHost.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void theProfileFeedTakesAWallMessageAndTheFollowedFeedShowsTheFollowedTeams() throws Exception {
		standIn.server.seed().getJSONObject("settings").put("step_feed_api", 2);
		HomeActivity home = NewsFlow.launch();
		Activity profile = NewsFlow.drawer(home, R.string.my_profile);
		NewsFlow.fragment((ProfileActivity) profile, FeedListFragment.class);
		ListView list = NewsFlow.list(profile.getWindow().getDecorView(), R.id.feed_list);
		FeedAdapter rows = rows(list);
		// The own profile feed begins with the wall box row, of type EDIT_TEXT_ITEM.
		assertEquals(FeedItem.EDIT_TEXT_ITEM, rows.getItem(0).type);
		assertEquals("Hi demo, see you at the stadium!", rows.getItem(position(rows, FeedItem.MESSAGE, "801")).body);

		Object adBefore = ad(rows, list);
		// Tapping row 0's toolbar opens the message dialog. Sending it reloads the feed with the
		// new message right below the box and a new ad view.
		tap(rows, list, 0, R.id.toolbar);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) box.findViewById(R.id.code)).setText("Hi all");
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> NewsFlow.adapter(list) != rows && NewsFlow.adapter(list).getCount() > 0);
		FeedAdapter reloaded = (FeedAdapter) NewsFlow.adapter(list);
		assertEquals("Hi all", reloaded.getItem(1).body);
		assertNotSame(adBefore, ad(reloaded, list));

		// The followed feed opened from the drawer must contain news item 608.
		Activity followed = NewsFlow.drawer(home, R.string.feed);
		ListView followedList = NewsFlow.list(NewsFlow.fragment((WhatIFollowActivity) followed, FeedListFragment.class).getView(), R.id.feed_list);
		FeedAdapter followedRows = rows(followedList);
		assertEquals("608", followedRows.getItem(position(followedRows, FeedItem.NEW, "608")).item_id);
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void theOwnFeedHasOneWallRowOverItsPagesAndItsRowsStillOpenAfterTheOwnAvatarIsTapped() throws Exception {
		// Two wall messages more make the own feed six items long, two pages.
		for (String text : new String[] { "One", "Two" })
			NewsFlow.call(l -> new SetMessageForUserFanscup(l, Session.getInstance().getToken(RuntimeEnvironment.getApplication()), "1001", text, null));
		// After the next page is in, the whole list must still hold exactly one wall box row, not
		// one per page.
		Activity profile = NewsFlow.drawer(NewsFlow.launch(), R.string.my_profile);
		NewsFlow.fragment((ProfileActivity) profile, FeedListFragment.class);
		ListView list = NewsFlow.list(profile.getWindow().getDecorView(), R.id.feed_list);
		FeedAdapter rows = rows(list);
		int count = rows.getCount();
		rows.getView(count - 1, null, list);
		StandIn.await(() -> rows.getCount() > count);
		int walls = 0;
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).type.equals(FeedItem.EDIT_TEXT_ITEM))
				walls++;
		assertEquals(1, walls);

		// The own avatar only tells that this profile is the one shown; the row's photo still opens.
		View row = rows.getView(position(rows, FeedItem.PHOTO, "405"), null, list);
		// Tapping the own avatar must not stop the row's container tap from opening the photo.
		row.findViewById(R.id.feed_avatar).performClick();
		row.findViewById(R.id.container).performClick();
		assertEquals(MultimediaDetailActivity.class.getName(), started(profile).getComponent().getClassName());
	}

	@Test
	public void aTeamOrPlayerProfileOpensItsOwnFeedScreenWhichUpdates() throws Exception {
		// One team and one player, each with its id, name and team flag passed as extras.
		for (JSONObject page : new JSONObject[] { new JSONObject().put("id", "1").put("name", "Rojo FC").put("team", true),
				new JSONObject().put("id", "101").put("name", "Pablo Rueda").put("team", false) }) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerProfileActivity.class)
					.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, page.getString("id"))
					.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, page.getString("name"))
					.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, page.getBoolean("team"));
			Activity profile = NewsFlow.open(intent);
			shadowOf(profile).clickMenuItem(R.id.team_player_feed);
			TeamPlayerFeedActivity screen = (TeamPlayerFeedActivity) NewsFlow.next(profile);
			assertEquals("Feed of " + page.getString("name"), screen.getSupportActionBar().getTitle().toString());
			ListView list = NewsFlow.list(NewsFlow.fragment(screen, FeedListFragment.class).getView(), R.id.feed_list);
			FeedAdapter rows = rows(list);
			// position throws if the row is missing: photo 405 must be in the team's feed and
			// photo 407 in the player's.
			position(rows, FeedItem.PHOTO, page.getBoolean("team") ? "405" : "407");

			// The update menu must give a new adapter with the same number of rows.
			shadowOf(screen).clickMenuItem(R.id.update);
			StandIn.await(() -> NewsFlow.adapter(list) != rows && NewsFlow.adapter(list).getCount() > 0);
			assertEquals(rows.getCount(), NewsFlow.adapter(list).getCount());
		}
	}
}
