/*
 * Checks the comments of a photo or video, opened from the viewer: adding a comment, replying to
 * it, and the viewer's count once it gets a result back. Two tests recreate or restore
 * MultimediaCommentsActivity and then look its CommentsFragment up again in the fragment manager.
 * They check that the screen still takes a comment and that it holds exactly one list. The send
 * helper fills the comment box and presses send on whatever root view it is given.
 */
package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static com.elvovel.MultimediaSteps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 9 job 8: the comments and replies of a photo or video, opened from the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaCommentsTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Takes any root view that holds the comment box and send button, so it works for an
	 * activity's decor view or a fragment's view.
	 */
	private static void send(View screen, String comment) {
		((EditText) screen.findViewById(R.id.comment)).setText(comment);
		screen.findViewById(R.id.send).performClick();
	}

	@Test
	public void aFanCommentsAPhotoRepliesToACommentAndTheViewerCountsThem() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		GridView grid = (GridView) page(home, 2).getView().findViewById(R.id.grid);
		StandIn.await(() -> grid.getCount() == 5);
		// The fifth photo starts with one comment.
		click(grid, 4);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(home, MultimediaDetailActivity.class);
		assertEquals("1 comments", text(viewer.getWindow().getDecorView(), R.id.number_comments));

		viewer.findViewById(R.id.comments).performClick();
		// Peeks at the intent instead of taking it, so follow can still open it, and keeps it so a
		// result can be handed back later.
		Intent opened = shadowOf(viewer).peekNextStartedActivity();
		MultimediaCommentsActivity comments = MultimediaSteps.follow(viewer, MultimediaCommentsActivity.class);
		View screen = comments.getWindow().getDecorView();
		ListView list = (ListView) comments.findViewById(R.id.list);
		StandIn.await(() -> list.getCount() == 1);
		assertEquals("Kick-off", text(screen, R.id.title));
		// Sending a comment adds it to the list.
		send(screen, "Nice one");
		StandIn.await(() -> list.getCount() == 2);

		// Opening the new comment shows its replies screen.
		click(list, 1);
		SubCommentsActivity replies = MultimediaSteps.follow(comments, SubCommentsActivity.class);
		ListView replyList = (ListView) replies.findViewById(R.id.list);
		send(replies.getWindow().getDecorView(), "Indeed");
		StandIn.await(() -> replyList.getCount() == 1);

		// Returning result code 1 makes the viewer recount: the first comment, the new one and the
		// reply give 3.
		shadowOf(viewer).receiveResult(opened, 1, null);
		StandIn.await(() -> text(viewer.getWindow().getDecorView(), R.id.number_comments).equals("3 comments"));
	}

	@Test
	public void videoCommentsStillTakeACommentAfterTheScreenIsRecreated() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		GridView grid = (GridView) page(home, 3).getView().findViewById(R.id.grid);
		StandIn.await(() -> grid.getCount() == 2);
		click(grid, 1);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(home, MultimediaDetailActivity.class);
		viewer.findViewById(R.id.comments).performClick();
		ActivityController<MultimediaCommentsActivity> controller = MultimediaSteps.followed(viewer, MultimediaCommentsActivity.class);
		StandIn.await(() -> ((ListView) controller.get().findViewById(R.id.list)).getCount() == 1);

		// After recreation the fragment is looked up again, since the old view is gone; the last
		// CommentsFragment found is used.
		controller.recreate();
		Fragment shown = null;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
			if (f instanceof CommentsFragment)
				shown = f;
		View fragment = shown.getView();
		send(fragment, "Golazo indeed");
		ListView list = (ListView) fragment.findViewById(R.id.list);
		StandIn.await(() -> list.getCount() == 2);
		// The media title is still shown after recreation.
		assertEquals("Goal by Rueda", text(controller.get().getWindow().getDecorView(), R.id.title));
	}

	/**
	 * Counts the CommentsFragment instances held by the fragment manager.
	 */
	private static int commentLists(MultimediaCommentsActivity screen) {
		int lists = 0;
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof CommentsFragment)
				lists++;
		return lists;
	}

	@Test
	public void aRecreatedCommentsScreenShowsOneListOfTheComments() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		GridView grid = (GridView) page(home, 2).getView().findViewById(R.id.grid);
		click(grid, 4);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(home, MultimediaDetailActivity.class);
		viewer.findViewById(R.id.comments).performClick();
		ActivityController<MultimediaCommentsActivity> controller = MultimediaSteps.followed(viewer, MultimediaCommentsActivity.class);
		StandIn.await(() -> ((ListView) controller.get().findViewById(R.id.list)).getCount() == 1);

		controller.recreate();
		// Recreating the screen must not add a second comments list.
		assertEquals(1, commentLists(controller.get()));
		Bundle saved = new Bundle();
		// Saves the state and builds a new activity from the same intent and bundle, as happens
		// when a saved screen is restored.
		controller.saveInstanceState(saved);
		MultimediaCommentsActivity restored = Robolectric.buildActivity(MultimediaCommentsActivity.class, controller.getIntent()).setup(saved).get();
		// The restored screen also holds exactly one list, which loads the comment again.
		assertEquals(1, commentLists(restored));
		ListView list = (ListView) restored.findViewById(R.id.list);
		StandIn.await(() -> list.getCount() == 1);
	}
}
