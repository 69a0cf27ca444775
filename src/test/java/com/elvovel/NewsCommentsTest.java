/*
 * Drives the news comment and reply screens under Robolectric, against the server held by the
 * StandIn rule. Each test logs in, then opens NewsCommentsActivity, SubCommentsActivity or
 * UserCommentsActivity by setting their static parameter fields before building them. It then
 * polls with StandIn.await until the list adapter holds the expected rows. The write helper posts
 * through the screen's send button, while seeding calls the API directly with NewsFlow.call and
 * the token read at setup. Several tests delay or replace the server to check late replies, empty
 * pages, a change of item or parent, and reused rows.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.news.GetComments;
import com.elvovel.api.news.InsertSubComment;
import com.elvovel.api.profile.InsertComment;
import com.elvovel.widget.CommentsAdapter;
import com.elvovel.widget.SubCommentsAdapter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 8, jobs 4-5: the comments of a news item and the replies to a comment. */
@RunWith(RobolectricTestRunner.class)
public class NewsCommentsTest {
	/**
	 * A fresh rule for each test. Its server field is the backend the app's requests reach, and
	 * tests delay or stop it.
	 */
	@Rule
	public StandIn standIn = new StandIn();
	/**
	 * Session token of the logged-in user. It is read once at setup and reused by comment,
	 * newsComment and the seeding loops that call the API directly.
	 */
	private String token;

	/**
	 * The token is read last, only after loggedIn has stored it in the Session; reading it earlier
	 * would give the seeding calls no valid token.
	 */
	@Before
	public void demoIsLoggedIn() throws Exception {
		NewsFlow.fresh();
		NewsFlow.loggedIn("demo", "demo123");
		token = Session.getInstance().getToken(null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Writes in the box once the list has loaded, and sends. */
	private static void write(View root, String text) {
		// The text is set and sent only once the progress view is no longer VISIBLE. This way a
		// posted row lands in a list whose first load has finished.
		StandIn.await(() -> root.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		((EditText) root.findViewById(R.id.comment)).setText(text);
		root.findViewById(R.id.send).performClick();
	}

	/** Opens the replies screen the way a comments screen does, for one comment of a family. */
	private static ActivityController<SubCommentsActivity> replies(int mode, String itemId, JSONObject comment) {
		// These static fields are the screen's input and must be set before buildActivity. They
		// stay set afterwards, so each call overwrites what an earlier screen left. The page id is
		// 1 in every call.
		SubCommentsActivity.modeParameter = mode;
		SubCommentsActivity.itemIdParameter = itemId;
		SubCommentsActivity.pageFanscupIdParameter = "1";
		SubCommentsActivity.commentParameter = comment;
		// setup takes the activity through create, start and resume, so its fragment already has a
		// view when the controller is returned.
		return Robolectric.buildActivity(SubCommentsActivity.class).setup();
	}

	/** Opens the comments of a news item the way the news detail does. */
	private static CommentsFragment newsComments(String newsId) throws Exception {
		// The NewsItem carries only an id and a title, which is all the comments list needs to
		// load that item.
		NewsCommentsActivity.newsItem = new com.elvovel.model.NewsItem(new JSONObject().put("news_id", newsId).put("news_title", "News " + newsId));
		NewsCommentsActivity.pageFanscupId = "1";
		return NewsFlow.fragment(Robolectric.buildActivity(NewsCommentsActivity.class).setup().get(), CommentsFragment.class);
	}

	private void comment(String newsId, String body) {
		// Posts a top-level comment on a news item through the API rather than the screen, so the
		// data exists before a screen opens.
		NewsFlow.call(l -> new com.elvovel.api.news.InsertComment(l, token, newsId, "1", body));
	}

	/** The text of a row, null while the list has no such row. */
	private static String body(ListView list, int row) {
		// optJSONObject gives null past the last row, so await conditions can poll for a row that
		// has not arrived yet without throwing.
		JSONObject comment = NewsFlow.rows(list).optJSONObject(row);
		return comment == null ? null : comment.optString("comment_body");
	}

	private static int avatar(View row) {
		// Robolectric records which resource a drawable was created from. R.drawable.user means
		// the default picture; any other value means some other drawable, such as a loaded photo.
		return shadowOf(((ImageView) row.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId();
	}

	private JSONObject newsComment(String id) throws Exception {
		// Reads page 1 of news item 601's comments and returns the JSON of the one with the given
		// id. That JSON serves as a reply screen's parent comment, and only the first page is
		// searched.
		JSONArray comments = NewsFlow.call(l -> new GetComments(l, token, "601", "1", 1)).getJSONArray("collection");
		for (int i = 0; i < comments.length(); i++)
			if (comments.getJSONObject(i).getString("comment_id").equals(id))
				return comments.getJSONObject(i);
		throw new AssertionError("no comment " + id);
	}

	/**
	 * Follows the app's path: the first row of the home news list, its detail, the comments screen
	 * opened from the detail, and the replies of one comment.
	 */
	@Test
	public void newsCommentsListPostAndOpenTheRepliesOfAComment() throws Exception {
		HomeActivity home = NewsFlow.launch();
		NewsListFragment news = NewsFlow.fragment(home, NewsListFragment.class);
		StandIn.await(() -> news.getCollectionInfo().getCollection() != null);
		NewsFlow.list(news.getView(), R.id.list).performItemClick(null, 0, 0);
		NewsDetailFragment detail = NewsFlow.fragment((TeamNewsActivity) NewsFlow.next(home), NewsDetailFragment.class);
		detail.getView().findViewById(R.id.comment).performClick();

		NewsCommentsActivity screen = (NewsCommentsActivity) NewsFlow.next(detail.getActivity());
		// The root view of the title is the whole window. The header fields are therefore read
		// from the activity's layout, outside the comments fragment.
		View header = screen.findViewById(R.id.title).getRootView();
		assertEquals("Rojo take the lead", text(header, R.id.title));
		assertEquals("newsdesk", text(header, R.id.author));
		assertEquals(View.VISIBLE, header.findViewById(R.id.by).getVisibility());
		CommentsFragment comments = NewsFlow.fragment(screen, CommentsFragment.class);
		ListView list = NewsFlow.list(comments.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 2);
		assertEquals("Well deserved.", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));

		// An empty text is sent first. The later await for exactly three rows then proves the
		// blank send added no row.
		write(comments.getView(), "");
		write(comments.getView(), "Top of the table!");
		StandIn.await(() -> NewsFlow.rows(list).length() == 3);
		assertEquals("Top of the table!", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		assertEquals("", text(comments.getView(), R.id.comment));
		// Both the header count, 2 to 3, and result code 1 reflect the new comment. The result
		// code is what the detail screen gets back when this screen closes.
		assertEquals("3", text(header, R.id.comments));
		assertEquals(1, shadowOf(screen).getResultCode());

		// With the new comment on top, row 2 is the older seeded comment. Its replies screen shows
		// that comment's body above a list of one reply.
		list.performItemClick(null, 2, 2);
		SubCommentsActivity replies = (SubCommentsActivity) NewsFlow.next(screen);
		SubCommentsFragment thread = NewsFlow.fragment(replies, SubCommentsFragment.class);
		assertEquals("Great news!", text(thread.getView(), R.id.body));
		ListView replyList = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(replyList).length() == 1);
		assertEquals("Agreed.", NewsFlow.rows(replyList).getJSONObject(0).getString("comment_body"));
	}

	/**
	 * Six new replies plus the seeded one make seven. Awaiting exactly seven checks that every
	 * page arrives once, with none missing or repeated.
	 */
	@Test
	public void repliesLoadEveryPageAndAPostedReplyRaisesTheCount() throws Exception {
		for (int i = 1; i <= 6; i++) {
			String body = "Reply " + i;
			NewsFlow.call(l -> new InsertSubComment(l, token, "601", "701", "1", body));
		}
		// Mode 2 is the value paired with news item 601 everywhere in this file. The parent comes
		// from the API, so it carries the server's own fields.
		SubCommentsActivity screen = replies(2, "601", newsComment("701")).get();
		SubCommentsFragment thread = NewsFlow.fragment(screen, SubCommentsFragment.class);
		ListView list = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 7);
		// Oldest first, the newest at the bottom next to the reply box.
		assertEquals("Agreed.", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		assertEquals("Reply 6", NewsFlow.rows(list).getJSONObject(6).getString("comment_body"));
		// The comments view shows the reply count, which goes from 7 to 8 after the post below.
		assertEquals("7", text(thread.getView(), R.id.comments));

		write(thread.getView(), "Reply 7");
		StandIn.await(() -> NewsFlow.rows(list).length() == 8);
		assertEquals("Reply 7", NewsFlow.rows(list).getJSONObject(7).getString("comment_body"));
		assertEquals("8", text(thread.getView(), R.id.comments));
		assertEquals(1, shadowOf(screen).getResultCode());
	}

	/**
	 * Each family row holds a mode, an item id and a parent comment id. The profile-wall family
	 * takes its parent from a comment posted first through InsertComment, and each parent is
	 * passed as JSON holding only comment_id.
	 */
	@Test
	public void repliesWorkForMatchPhotoProfileAndVideoComments() throws Exception {
		String wall = NewsFlow.call(l -> new InsertComment(l, token, "801", "1", "Nice message", "1001")).getString("comment_id");
		String[][] families = { { "1", "501", "705" }, { "3", "401", "704" }, { "4", "801", wall }, { "5", "451", "706" } };
		for (String[] family : families) {
			SubCommentsActivity screen = replies(Integer.parseInt(family[0]), family[1], new JSONObject().put("comment_id", family[2])).get();
			SubCommentsFragment thread = NewsFlow.fragment(screen, SubCommentsFragment.class);
			write(thread.getView(), "Reply in mode " + family[0]);
			ListView list = NewsFlow.list(thread.getView(), R.id.list);
			// Waiting for exactly one row assumes each of these parents starts without replies, so
			// the reply just sent is the only one.
			StandIn.await(() -> NewsFlow.rows(list).length() == 1);
			assertEquals("Reply in mode " + family[0], NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		}
	}

	/**
	 * After each recreate, the count of CommentsFragment instances in the fragment manager must be
	 * exactly one; a second fragment added over the restored one fails the assert.
	 */
	@Test
	public void commentAndReplyScreensKeepOneListWhenRecreated() throws Exception {
		NewsCommentsActivity.newsItem = new com.elvovel.model.NewsItem(new JSONObject().put("news_id", "601").put("news_title", "Rojo take the lead"));
		NewsCommentsActivity.pageFanscupId = "1";
		ActivityController<NewsCommentsActivity> comments = Robolectric.buildActivity(NewsCommentsActivity.class).setup();
		// The item has no author: the "by" label goes with it.
		assertEquals(View.GONE, comments.get().findViewById(R.id.by).getVisibility());
		comments.recreate();
		// Gives the recreated activity time to finish its fragment work before the fragments are
		// counted.
		StandIn.idle(200);
		assertEquals(1, comments.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CommentsFragment).count());

		// The replies screen is recreated too. Its fragment must stay added and still load the
		// parent's one reply.
		ActivityController<SubCommentsActivity> replies = replies(2, "601", newsComment("701"));
		replies.recreate();
		SubCommentsFragment thread = NewsFlow.fragment(replies.get(), SubCommentsFragment.class);
		ListView list = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 1);
		assertTrue(thread.isAdded());

		// UserCommentsActivity takes a wall comment id and a user id in the same way, through
		// static fields set before the build.
		UserCommentsActivity.commentParameter = "801";
		UserCommentsActivity.userIdParameter = "1001";
		UserCommentsActivity.pageFanscupId = "1";
		ActivityController<UserCommentsActivity> wall = Robolectric.buildActivity(UserCommentsActivity.class).setup();
		wall.recreate();
		StandIn.idle(200);
		assertEquals(1, wall.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CommentsFragment).count());
	}

	/**
	 * Eight new comments plus the two seeded make ten, loaded newest first over two pages before a
	 * new comment is posted.
	 */
	@Test
	public void aRefreshAfterANewCommentKeepsEveryLoadedPage() throws Exception {
		for (int i = 1; i <= 8; i++)
			comment("601", "Comment " + i);
		CommentsFragment comments = newsComments("601");
		ListView list = NewsFlow.list(comments.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() >= 5);
		// The end of the first page brings the second, and at the end of that all 10 comments are in.
		NewsFlow.adapter(list).getView(4, null, list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 10);
		NewsFlow.adapter(list).getView(9, null, list);

		// After the post the list must keep both pages: 11 rows. Tracing them gives Newest at 0,
		// Comments 8, 7, 6 and 5 at 1 to 4, Comment 4 at 5, and the older seeded comment last at
		// 10.
		write(comments.getView(), "Newest");
		StandIn.await(() -> "Newest".equals(body(list, 0)));
		assertEquals(11, NewsFlow.rows(list).length());
		assertEquals("Comment 4", body(list, 5));
		assertEquals("Great news!", body(list, 10));
	}

	/**
	 * Item 602 has one comment of its own, and item 601 has its two seeded ones.
	 */
	@Test
	public void anotherItemShowsOnlyItsOwnComments() throws Exception {
		comment("602", "Good to keep him");
		CommentsFragment comments = newsComments("602");
		ListView list = NewsFlow.list(comments.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 1);
		// Switched while the first item's comments are being refreshed.
		standIn.server.delayNext("news/getCommentsFanscup", 1500);
		// update() refreshes item 602, and delayNext holds that reply back for 1500 ms. Switching
		// to 601 right away makes the 602 reply arrive after the switch. The checks then need
		// 601's two rows only.
		comments.update();
		comments.update("601", "1");
		StandIn.await(() -> NewsFlow.rows(list).length() > 0);
		assertEquals("Well deserved.", body(list, 0));
		assertEquals(2, NewsFlow.rows(list).length());

		// Switched once the list holds the other item's comments.
		comments.update("602", "1");
		StandIn.await(() -> "Good to keep him".equals(body(list, 0)));
		assertEquals(1, NewsFlow.rows(list).length());
	}

	/**
	 * The reply Indeed goes under comment 702, so the second parent has one reply. The first await
	 * also waits for the first parent's photo to load. That makes the later default avatar check
	 * prove the photo was replaced, not just never loaded.
	 */
	@Test
	public void anotherCommentSetWhileRepliesLoadShowsItsOwnRepliesAndAvatar() throws Exception {
		NewsFlow.call(l -> new InsertSubComment(l, token, "601", "702", "1", "Indeed"));
		SubCommentsFragment thread = NewsFlow.fragment(replies(2, "601", newsComment("701")).get(), SubCommentsFragment.class);
		ListView list = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 1 && avatar(thread.getView()) != R.drawable.user);
		JSONObject other = newsComment("702");
		// Without comment_photo_author the second parent has no photo, so its avatar must fall
		// back to R.drawable.user.
		other.remove("comment_photo_author");
		// Set while the first comment's replies are being refreshed.
		standIn.server.delayNext("news/getSubCommentsFanscup", 1500);
		// update() asks again for 701's replies with a delayed answer, and setParams moves to 702
		// before that answer comes back.
		thread.update();
		thread.setParams("601", "1", other);
		StandIn.await(() -> NewsFlow.rows(list).length() > 0);
		assertEquals("Indeed", body(list, 0));
		assertEquals(1, NewsFlow.rows(list).length());
		assertEquals(R.drawable.user, avatar(thread.getView()));
	}

	@Test
	public void repliesStopAtAnEmptyPageWhenTheServerCountsMore() throws Exception {
		JSONObject parent = newsComment("701");
		// The server counts 6 replies but sends only one, on the first page.
		int port = standIn.server.getPort();
		standIn.server.stop();
		AtomicInteger pages = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			// Every other path gets a body whose status code is not 200.
			String reply = "{\"status\":{\"code\":1404,\"message\":\"Not found\"}}";
			if (ex.getRequestURI().getPath().endsWith("/getSubCommentsFanscup"))
				reply = "{\"status\":{\"code\":200,\"message\":\"OK\"},\"data\":{\"records\":6,\"collection\":"
						+ (pages.incrementAndGet() == 1 ? "[{\"comment_id\":\"9001\",\"comment_body\":\"Only one\"}]" : "[]") + "}}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			SubCommentsFragment thread = NewsFlow.fragment(replies(2, "601", parent).get(), SubCommentsFragment.class);
			ListView list = NewsFlow.list(thread.getView(), R.id.list);
			// After the second request the test idles 1000 ms. Still having exactly two requests
			// shows the screen stopped at the empty page rather than asking again for the five
			// replies the count promises.
			StandIn.await(() -> pages.get() >= 2);
			StandIn.idle(1000);
			assertEquals(2, pages.get());
			assertEquals("Only one", body(list, 0));
		} finally {
			// Stopped in finally so the port is freed even when an assert fails.
			server.stop(0);
		}
	}

	/**
	 * Both adapters get the same three rows: a photo, an empty photo and another photo. The query
	 * part makes each URL distinct per adapter and row.
	 */
	@Test
	public void aReusedRowOfAnAuthorWithoutPhotoShowsTheDefaultAvatar() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String img = context.getString(R.string.config_api_base_url) + "/img/green.png?row=";
		for (JSONArrayAdapter adapter : new JSONArrayAdapter[] { new CommentsAdapter(), new SubCommentsAdapter() }) {
			String name = adapter.getClass().getSimpleName();
			adapter.setArray(new JSONArray().put(new JSONObject().put("comment_photo_author", img + name + "1"))
					.put(new JSONObject().put("comment_photo_author", "")).put(new JSONObject().put("comment_photo_author", img + name + "2")));
			// Reused once the first author's photo is shown,
			FrameLayout parent = new FrameLayout(context);
			View row = adapter.getView(0, null, parent);
			StandIn.await(() -> avatar(row) != R.drawable.user);
			adapter.getView(1, row, parent);
			assertEquals(name, R.drawable.user, avatar(row));
			// and while the other author's photo is still loading: that photo never lands in it.
			adapter.getView(2, row, parent);
			adapter.getView(1, row, parent);
			// Ten 100 ms idles give the pending load of row 2's photo time to complete before the
			// avatar is checked.
			for (int i = 0; i < 10; i++)
				StandIn.idle(100);
			assertEquals(name, R.drawable.user, avatar(row));
		}
	}
}
