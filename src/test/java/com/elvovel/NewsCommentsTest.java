package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.news.GetComments;
import com.elvovel.api.news.InsertSubComment;
import com.elvovel.api.profile.InsertComment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 8, jobs 4-5: the comments of a news item and the replies to a comment. */
@RunWith(RobolectricTestRunner.class)
public class NewsCommentsTest {
	@Rule
	public StandIn standIn = new StandIn();
	private String token;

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
		StandIn.await(() -> root.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		((EditText) root.findViewById(R.id.comment)).setText(text);
		root.findViewById(R.id.send).performClick();
	}

	/** Opens the replies screen the way a comments screen does, for one comment of a family. */
	private static ActivityController<SubCommentsActivity> replies(int mode, String itemId, JSONObject comment) {
		SubCommentsActivity.modeParameter = mode;
		SubCommentsActivity.itemIdParameter = itemId;
		SubCommentsActivity.pageFanscupIdParameter = "1";
		SubCommentsActivity.commentParameter = comment;
		return Robolectric.buildActivity(SubCommentsActivity.class).setup();
	}

	private JSONObject newsComment(String id) throws Exception {
		JSONArray comments = NewsFlow.call(l -> new GetComments(l, token, "601", "1", 1)).getJSONArray("collection");
		for (int i = 0; i < comments.length(); i++)
			if (comments.getJSONObject(i).getString("comment_id").equals(id))
				return comments.getJSONObject(i);
		throw new AssertionError("no comment " + id);
	}

	@Test
	public void newsCommentsListPostAndOpenTheRepliesOfAComment() throws Exception {
		HomeActivity home = NewsFlow.launch();
		NewsListFragment news = NewsFlow.fragment(home, NewsListFragment.class);
		StandIn.await(() -> news.getCollectionInfo().getCollection() != null);
		NewsFlow.list(news.getView(), R.id.list).performItemClick(null, 0, 0);
		NewsDetailFragment detail = NewsFlow.fragment((TeamNewsActivity) NewsFlow.next(home), NewsDetailFragment.class);
		detail.getView().findViewById(R.id.comment).performClick();

		NewsCommentsActivity screen = (NewsCommentsActivity) NewsFlow.next(detail.getActivity());
		View header = screen.findViewById(R.id.title).getRootView();
		assertEquals("Rojo take the lead", text(header, R.id.title));
		assertEquals("newsdesk", text(header, R.id.author));
		assertEquals(View.VISIBLE, header.findViewById(R.id.by).getVisibility());
		CommentsFragment comments = NewsFlow.fragment(screen, CommentsFragment.class);
		ListView list = NewsFlow.list(comments.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 2);
		assertEquals("Well deserved.", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));

		write(comments.getView(), "");
		write(comments.getView(), "Top of the table!");
		StandIn.await(() -> NewsFlow.rows(list).length() == 3);
		assertEquals("Top of the table!", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		assertEquals("", text(comments.getView(), R.id.comment));
		assertEquals("3", text(header, R.id.comments));
		assertEquals(1, shadowOf(screen).getResultCode());

		list.performItemClick(null, 2, 2);
		SubCommentsActivity replies = (SubCommentsActivity) NewsFlow.next(screen);
		SubCommentsFragment thread = NewsFlow.fragment(replies, SubCommentsFragment.class);
		assertEquals("Great news!", text(thread.getView(), R.id.body));
		ListView replyList = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(replyList).length() == 1);
		assertEquals("Agreed.", NewsFlow.rows(replyList).getJSONObject(0).getString("comment_body"));
	}

	@Test
	public void repliesLoadEveryPageAndAPostedReplyRaisesTheCount() throws Exception {
		for (int i = 1; i <= 6; i++) {
			String body = "Reply " + i;
			NewsFlow.call(l -> new InsertSubComment(l, token, "601", "701", "1", body));
		}
		SubCommentsActivity screen = replies(2, "601", newsComment("701")).get();
		SubCommentsFragment thread = NewsFlow.fragment(screen, SubCommentsFragment.class);
		ListView list = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 7);
		// Oldest first, the newest at the bottom next to the reply box.
		assertEquals("Agreed.", NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		assertEquals("Reply 6", NewsFlow.rows(list).getJSONObject(6).getString("comment_body"));
		assertEquals("7", text(thread.getView(), R.id.comments));

		write(thread.getView(), "Reply 7");
		StandIn.await(() -> NewsFlow.rows(list).length() == 8);
		assertEquals("Reply 7", NewsFlow.rows(list).getJSONObject(7).getString("comment_body"));
		assertEquals("8", text(thread.getView(), R.id.comments));
		assertEquals(1, shadowOf(screen).getResultCode());
	}

	@Test
	public void repliesWorkForMatchPhotoProfileAndVideoComments() throws Exception {
		String wall = NewsFlow.call(l -> new InsertComment(l, token, "801", "1", "Nice message", "1001")).getString("comment_id");
		String[][] families = { { "1", "501", "705" }, { "3", "401", "704" }, { "4", "801", wall }, { "5", "451", "706" } };
		for (String[] family : families) {
			SubCommentsActivity screen = replies(Integer.parseInt(family[0]), family[1], new JSONObject().put("comment_id", family[2])).get();
			SubCommentsFragment thread = NewsFlow.fragment(screen, SubCommentsFragment.class);
			write(thread.getView(), "Reply in mode " + family[0]);
			ListView list = NewsFlow.list(thread.getView(), R.id.list);
			StandIn.await(() -> NewsFlow.rows(list).length() == 1);
			assertEquals("Reply in mode " + family[0], NewsFlow.rows(list).getJSONObject(0).getString("comment_body"));
		}
	}

	@Test
	public void commentAndReplyScreensKeepOneListWhenRecreated() throws Exception {
		NewsCommentsActivity.newsItem = new com.elvovel.model.NewsItem(new JSONObject().put("news_id", "601").put("news_title", "Rojo take the lead"));
		NewsCommentsActivity.pageFanscupId = "1";
		ActivityController<NewsCommentsActivity> comments = Robolectric.buildActivity(NewsCommentsActivity.class).setup();
		// The item has no author: the "by" label goes with it.
		assertEquals(View.GONE, comments.get().findViewById(R.id.by).getVisibility());
		comments.recreate();
		StandIn.idle(200);
		assertEquals(1, comments.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CommentsFragment).count());

		ActivityController<SubCommentsActivity> replies = replies(2, "601", newsComment("701"));
		replies.recreate();
		SubCommentsFragment thread = NewsFlow.fragment(replies.get(), SubCommentsFragment.class);
		ListView list = NewsFlow.list(thread.getView(), R.id.list);
		StandIn.await(() -> NewsFlow.rows(list).length() == 1);
		assertTrue(thread.isAdded());
	}
}
