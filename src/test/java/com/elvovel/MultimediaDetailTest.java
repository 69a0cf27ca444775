/*
 * Drives the multimedia viewer through Robolectric: each test launches the app with
 * MultimediaSteps, opens a photo from an album grid or a feed row, and checks what the viewer
 * shows or sends after taps, swipes and menu actions. The StandIn rule gives each test a server
 * whose seeded data fixes the expected counts, such as five grid items or "0 likes". Work that
 * runs in the background is waited for with StandIn.await on a condition, or with StandIn.idle for
 * a fixed time. Any screen the code under test starts is built by MultimediaSteps.follow from the
 * intent it started.
 */
package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static com.elvovel.MultimediaSteps.shownPage;
import static com.elvovel.MultimediaSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 jobs 3 to 7: the full-screen viewer, likes, share, download and delete. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaDetailTest {
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own StandIn.
	 * The download-failure test stops that instance's server through this field.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/** Opens the photo at the position of the top grid of Home's photos tab. */
	private static MultimediaDetailActivity openPhoto(HomeActivity home, int position) {
		// Page 2 of Home's view pager is the photos tab. page() switches to it and waits until the
		// fragment's view exists, so findViewById never runs on a null view.
		GridView grid = (GridView) page(home, 2).getView().findViewById(R.id.grid);
		// Waiting for exactly five items keeps the click from landing before the album has loaded.
		// The helper therefore assumes the album as seeded, with no photos added by the test.
		StandIn.await(() -> grid.getCount() == 5);
		click(grid, position);
		// Robolectric does not launch started activities by itself. follow waits for the grid
		// click to start MultimediaDetailActivity, then builds it from that intent.
		return MultimediaSteps.follow(home, MultimediaDetailActivity.class);
	}

	/**
	 * A down and an up at the same point form one tap rather than a drag. Both events share the
	 * down time, and the up event's time is 50 ms later.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// The coordinates (10, 10) fall inside the image view. Meta state 0 means no modifier
		// keys.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling 400 ms after the up lets the viewer's reaction to the tap run before the test
		// reads toolbar visibility.
		StandIn.idle(400);
	}

	@Test
	public void theViewerSwipesLoadsTheNextAlbumPageAtTheEndAndToggles() throws Exception {
		// A token for another user, taken straight from the server, lets the test upload nine
		// photos to album 304 before the app starts.
		String token = MultimediaSteps.token("ana", "ana123");
		for (int i = 1; i <= 9; i++)
			MultimediaSteps.addPhoto(token, "304", "Fan photo " + i);
		HomeActivity home = MultimediaSteps.launch();
		View album = page(home, 2).getView();
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// Selecting gallery position 1 loads another album into the grid. The await expects ten
		// items there, which means nine uploads plus one photo the album already held.
		click((Gallery) album.findViewById(R.id.gallery), 1);
		StandIn.await(() -> grid.getCount() == 10);
		// Position 8 opens Fan photo 1, so the grid lists uploads newest first. Nine uploads fill
		// positions 0 to 8 and put the first upload last.
		click(grid, 8);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(home, MultimediaDetailActivity.class);
		View screen = viewer.getWindow().getDecorView();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals("Fan photo 1", text(screen, R.id.title_multimedia));

		// Index 9 is the last item the grid had loaded. The viewer then fetches the album's next
		// page, which the await sees as the adapter growing from ten items to eleven.
		pager.setCurrentItem(9);
		assertEquals("Scarves up", text(screen, R.id.title_multimedia));
		StandIn.await(() -> pager.getAdapter().getCount() == 11);
		pager.setCurrentItem(10);
		assertEquals("Our stand", text(screen, R.id.title_multimedia));

		// The idle lets the pager settle on page 10 before shownPage compares each child's left
		// edge with the pager's scroll offset.
		StandIn.idle(300);
		// The first tap on the shown image hides both toolbars and the second tap shows them
		// again. This checks that the tap toggles the toolbars rather than only hiding them.
		tap(shownPage(pager).findViewById(R.id.image));
		assertEquals(View.GONE, viewer.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.upper_toolbar).getVisibility());
		tap(shownPage(pager).findViewById(R.id.image));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());
	}

	@Test
	public void aFanOfTheTeamLikesAndUnlikesAPhoto() {
		HomeActivity home = MultimediaSteps.launch();
		// Logging in after launch replaces the guest session that launch created, so the heart
		// casts a vote instead of prompting for login.
		MultimediaSteps.logIn("demo", "demo123");
		MultimediaDetailActivity viewer = openPhoto(home, 1);
		TextView heart = (TextView) viewer.findViewById(R.id.votes);
		TextView likes = (TextView) viewer.findViewById(R.id.number_likes);
		assertEquals("0 likes", likes.getText().toString());

		// Each click sends a vote to the server, so the count text is awaited before the color is
		// read. The heart is red while liked and white again after the second click removes the
		// like.
		heart.performClick();
		StandIn.await(() -> likes.getText().toString().equals("1 likes"));
		assertEquals(viewer.getResources().getColor(R.color.red), heart.getCurrentTextColor());
		heart.performClick();
		StandIn.await(() -> likes.getText().toString().equals("0 likes"));
		assertEquals(viewer.getResources().getColor(R.color.white), heart.getCurrentTextColor());
	}

	@Test
	public void likingAsksAGuestToLogInAndAFanOfAnotherTeamToGoGold() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaDetailActivity viewer = openPhoto(home, 1);
		// Without logIn the session is still the guest one, so the heart opens an alert titled
		// with the login-required string instead of voting.
		viewer.findViewById(R.id.votes).performClick();
		assertEquals(viewer.getString(R.string.login_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		MultimediaSteps.logIn("demo", "demo123");
		// Team 2 is opened with its site id and name. The demo user is a fan of another team, so
		// liking one of this team's photos shows the participate message instead.
		Intent intent = new Intent().putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, "2").putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, "Azul CF");
		TeamPlayerProfileActivity azul = Robolectric.buildActivity(TeamPlayerProfileActivity.class, intent).setup().get();
		GridView grid = (GridView) page(azul, 2).getView().findViewById(R.id.grid);
		click(grid, 0);
		MultimediaDetailActivity azulViewer = MultimediaSteps.follow(azul, MultimediaDetailActivity.class);
		azulViewer.findViewById(R.id.votes).performClick();
		assertEquals(azulViewer.getString(R.string.participate_in_your_team), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A count still at "0 likes" shows that the refused like sent no vote.
		assertEquals("0 likes", text(azulViewer.getWindow().getDecorView(), R.id.number_likes));
	}

	/**
	 * A 1600dp-tall screen lets the feed lay out enough rows for the "Scarves up" row to exist
	 * without scrolling, since a list only creates views for visible rows.
	 */
	@Test
	@Config(qualifiers = "h1600dp")
	public void aLikeInAnAlbumLeavesTheFeedRowOfAnEarlierFeedPhotoAlone() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		View feed = page(home, 0).getView();
		StandIn.await(() -> MultimediaSteps.withText(feed, "Scarves up") != null);
		// withText finds the title's TextView. Climbing parents until the view with id container
		// reaches the clickable feed row around it.
		View row = (View) MultimediaSteps.withText(feed, "Scarves up").getParent();
		while (row.getId() != R.id.container)
			row = (View) row.getParent();
		row.performClick();
		// Opening the viewer from the feed and closing it leaves an earlier feed photo whose row
		// must stay untouched by the later like.
		MultimediaSteps.follow(home, MultimediaDetailActivity.class).finish();

		// A one-element array lets the anonymous receiver count broadcasts, because a captured
		// local must be effectively final.
		int[] broadcasts = { 0 };
		// The receiver counts the local broadcast that reports a like or dislike. The like made in
		// the album must not send it.
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter("event-user-likes-or-dislikes-element"));
		MultimediaDetailActivity viewer = openPhoto(home, 1);
		viewer.findViewById(R.id.votes).performClick();
		StandIn.await(() -> text(viewer.getWindow().getDecorView(), R.id.number_likes).equals("1 likes"));
		// Zero broadcasts, read after the count reached "1 likes", means the album like did not
		// notify the feed row of the photo opened earlier.
		assertEquals(0, broadcasts[0]);
	}

	@Test
	public void shareSendsTheShownItemsGalleryLink() {
		// Position 0 is the photo whose link ends in /img/brown.png. Share wraps the send intent
		// in a chooser, so the chooser is found by its action and the inner intent is read from
		// EXTRA_INTENT.
		MultimediaDetailActivity viewer = openPhoto(MultimediaSteps.launch(), 0);
		viewer.findViewById(R.id.share_multimedia).performClick();
		Intent chooser = MultimediaSteps.started(viewer, Intent.ACTION_CHOOSER);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(viewer.getString(R.string.config_api_base_url) + "/img/brown.png", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadSavesTheShownPhotoInTheGalleryFolder() {
		MultimediaDetailActivity viewer = openPhoto(MultimediaSteps.launch(), 0);
		viewer.findViewById(R.id.download_multimedia).performClick();
		// The expected file is Fanscup405.jpeg in the Fanscup folder under the public DCIM
		// directory.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Fanscup/Fanscup405.jpeg");
		// The download runs in the background, so the toast is awaited first. Only then is the
		// file checked for a length above zero.
		StandIn.await(() -> "Image saved to the gallery".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saved.length() > 0);
	}

	@Test
	public void aDownloadThatFailsSaysSoInsteadOfSaved() {
		MultimediaDetailActivity viewer = openPhoto(MultimediaSteps.launch(), 1);
		// Stopping the server after the viewer has opened makes the image request fail. The viewer
		// should then show the internal-error toast and write no file.
		standIn.server.stop();
		viewer.findViewById(R.id.download_multimedia).performClick();
		// Awaiting any toast rather than the expected one lets a wrong message fail the assert
		// below with both texts shown, instead of timing out.
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(viewer.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Fanscup/Fanscup404.jpeg").exists());
	}

	@Test
	public void theAuthorDeletesHisPhotoAndTheAlbumShowsItGone() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		// Position 0 is a photo by the demo user, so delete starts enabled. Position 1 is not his,
		// so the item is disabled there. Each idle lets the viewer refresh its menu after the page
		// changes.
		MultimediaDetailActivity viewer = openPhoto(home, 0);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		Toolbar bar = (Toolbar) viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
		StandIn.idle(100);
		assertTrue(bar.getMenu().findItem(R.id.delete).isEnabled());
		pager.setCurrentItem(1);
		StandIn.idle(100);
		assertFalse(bar.getMenu().findItem(R.id.delete).isEnabled());
		pager.setCurrentItem(0);
		StandIn.idle(100);

		// performIdentifierAction returns true when the item was handled. The confirmation it
		// opens must be accepted with the positive button before the delete goes ahead.
		assertTrue(bar.getMenu().performIdentifierAction(R.id.delete, 0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.delete_this_photo_question), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete shrinks the adapter from five to four. The pager then shows the photo that
		// followed, "Our stand", in both the title view and the page title.
		StandIn.await(() -> pager.getAdapter().getCount() == 4);
		StandIn.idle(500);
		assertEquals("Our stand", text(viewer.getWindow().getDecorView(), R.id.title_multimedia));
		assertEquals("Our stand", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

		// Finishing the viewer and then pausing and resuming Home makes the album reload. Four
		// grid items show the deleted photo is gone there too.
		viewer.finish();
		MultimediaSteps.home.pause().resume();
		GridView grid = (GridView) page(home, 2).getView().findViewById(R.id.grid);
		assertEquals(4, grid.getCount());
	}
}
