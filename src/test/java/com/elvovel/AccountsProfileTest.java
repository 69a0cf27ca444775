/*
 * Drives the profile screens as the demo user, who is logged in after a fresh install before each
 * test. The tests cover the own profile, other users' profiles built from an intent, their tabs,
 * wall comments with replies, and avatar changes from the camera or the gallery. The two empty
 * shadow classes registered in @Config take the place of Robolectric's tab host handling, so the
 * framework's own tab code runs. Helpers build a profile for a given user id and switch the
 * FragmentTabHost to a tab before looking up a view in it. Server state is read back through
 * direct API calls, and every picture is a copy of one PNG under stubs.
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.call;
import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.session;
import static com.elvovel.AccountsFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvovel.api.photos.UploadPhotoFanscup;
import com.elvovel.api.profile.GetNumMessageForUserFanscup;
import com.elvovel.api.profile.GetUserFeed;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Issue 7 jobs 10 and 11: profiles with their tabs, wall messages with comments and replies, the own avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountsProfileTest.RealTabHost.class, AccountsProfileTest.RealTabSpec.class})
public class AccountsProfileTest {
	/**
	 * Lets the framework's own tab host run: Robolectric's stand-in for it keeps tabs in a list of
	 * its own and finds the tab widget only when the host's context is an activity.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty, like RealTabHost, so tab specs also run the framework's code.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Rule
	public StandIn standIn = new StandIn();

	/** A picture to upload: one of the placeholder images of the server. */
	private static final File PICTURE = new File("stubs/api-server/img/red.png");

	@Before
	public void demoLoggedIn() throws Exception {
		// Each test runs as demo, who is user id 1001 in the calls below.
		AccountsFlow.freshInstall(true);
		AccountsFlow.loggedIn("demo", "demo123");
	}

	/** Another user's profile as a feed or comment row opens it. */
	private static ProfileActivity profileOf(String id, String username) {
		// profileData is a four-slot array with the id at 0 and the user name at 2; slots 1 and 3
		// stay null.
		Intent intent = new Intent().putExtra("profileType", ProfileActivity.Type.USER.getValue())
				.putExtra("profileData", new String[] {id, null, username, null});
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static <T> T tab(ProfileActivity profile, int index, int viewId) {
		((FragmentTabHost) profile.findViewById(R.id.tabhost)).setCurrentTab(index);
		// The idle gives the tab switch time to attach the tab's fragment before the view is
		// looked up. The unchecked cast lets each caller pick the view type.
		StandIn.idle(50);
		@SuppressWarnings("unchecked")
		T view = (T) profile.findViewById(viewId);
		return view;
	}

	@Test
	public void theOwnProfileShowsTheHeaderAndAboutAndMarksTheMessagesRead() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.my_profile);
		ProfileActivity profile = next(home, ProfileActivity.class);
		// The nickname is shown in capitals: "DEMO".
		assertEquals("DEMO", ((TextView) profile.findViewById(R.id.profile_nickname)).getText().toString());
		assertEquals("Demo Fan", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
		// The avatar change icon is shown here on the own profile; the other-user test below
		// asserts it is hidden.
		assertTrue(profile.findViewById(R.id.changeAvatarIcon).isShown());
		// Opening the own profile brings the unread count to 0. The default of -1 stands for a
		// missing field, so a missing field keeps the wait going.
		StandIn.await(() -> call(l -> new GetNumMessageForUserFanscup(l, session.getToken(null), "1001"))
				.optJSONObject("data").optInt("num_messages", -1) == 0);
		// Tab 4 holds the about page with the list of reasons.
		ListView why = tab(profile, 4, R.id.listViewWhy);
		StandIn.await(() -> why.getAdapter() != null);
		// The birth date is shown as day/month/year.
		assertEquals("17/05/1990", ((TextView) profile.findViewById(R.id.textViewBirthdateValue)).getText().toString());
		TextView reason = (TextView) why.getAdapter().getView(0, null, why).findViewById(R.id.textViewWhyTeam);
		// The reason heading puts the team's name in capitals.
		assertEquals("WHY DO YOU LIKE ROJO FC?", reason.getText().toString());
	}

	@Test
	public void anotherUsersNewsArePagedToTheEndAndOneIsShared() {
		ProfileActivity profile = profileOf("1004", "newsdesk");
		assertFalse(profile.findViewById(R.id.changeAvatarIcon).isShown());
		ListView news = tab(profile, 3, R.id.list);
		StandIn.await(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
		// Binding the last row asks for the next page. The loop stops once ten rows are in, or
		// after 100 rounds.
		for (int i = 0; news.getAdapter().getCount() < 10 && i < 100; i++) {
			news.getAdapter().getView(news.getAdapter().getCount() - 1, null, news);
			StandIn.idle(100);
		}
		assertEquals(10, news.getAdapter().getCount());
		// Opening one news item brings the share action into the menu.
		news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
		StandIn.idle(50);
		AccountsFlow.menu(profile, R.id.news_share);
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		// Sharing starts a chooser whose wrapped intent carries the text, which must be a link.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("http"));
		// Back first closes the open news item, so the activity does not finish.
		profile.onBackPressed();
		StandIn.idle(50);
		assertFalse(profile.isFinishing());
	}

	@Test
	public void thePhotoGridPagesToTheEndOnce() throws Exception {
		// Six uploads by demo, titled "Pic" with the fixed ids 301 and 1, from a temporary copy of
		// the PNG.
		File picture = File.createTempFile("upload", ".jpg");
		Files.write(picture.toPath(), Files.readAllBytes(PICTURE.toPath()));
		for (int i = 0; i < 6; i++)
			call(l -> new UploadPhotoFanscup(l, session.getToken(null), picture, "Pic", "301", "1"));
		ProfileActivity profile = profileOf("1001", "demo");
		GridView grid = tab(profile, 1, R.id.grid);
		StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// Thirty rounds, each binding the last cell twice. The count must still end at eight, so
		// repeated binds of the same cell may fetch the next page only once.
		for (int i = 0; i < 30; i++) {
			// Layout passes bind the last cell again and again.
			grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
			grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
			StandIn.idle(100);
		}
		assertEquals(8, grid.getAdapter().getCount());
		// A picture opens its detail from the profile screen, which then hears that screen's logout.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// The detail is started for a result, with REQUEST_LOGOUT as the request code.
		assertEquals(FanscupActivity.REQUEST_LOGOUT, shadowOf(profile).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aWallMessageGetsACommentAndTheCommentAReply() throws Exception {
		ProfileActivity profile = profileOf("1003", "ana");
		ListView feed = (ListView) profile.findViewById(R.id.feed_list);
		StandIn.await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
		// The toolbar inside the first feed row opens the write-comment dialog.
		feed.getAdapter().getView(0, null, feed).findViewById(R.id.toolbar).performClick();
		((EditText) AccountsFlow.dialog(R.string.write_comment).findViewById(R.id.code)).setText("Hi ana");
		AccountsFlow.press(R.string.write_comment, DialogInterface.BUTTON_POSITIVE);
		// One-slot array so the lambda can hand the found message id out.
		String[] message = new String[1];
		StandIn.await(() -> {
			// Reads ana's feed through the API. Each key maps to an array whose first object's
			// body is compared, and the key's "message_" prefix is cut off to leave the id.
			JSONObject items = call(l -> new GetUserFeed(l, session.getToken(null), "1003", false, null))
					.optJSONObject("data").optJSONObject("feed").optJSONObject("feed");
			for (java.util.Iterator<String> keys = items.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (items.optJSONArray(key).optJSONObject(0).optString("body").equals("Hi ana"))
					message[0] = key.substring("message_".length());
			}
			return message[0] != null;
		});

		// The message's comments, as its feed row opens them.
		UserCommentsActivity.commentParameter = message[0];
		// These static fields are set before the screen is built; 1001 is demo.
		UserCommentsActivity.userIdParameter = "1001";
		UserCommentsActivity.pageFanscupId = "1";
		Activity comments = Robolectric.buildActivity(UserCommentsActivity.class).setup().get();
		type(comments, R.id.comment, "Nice to meet you");
		click(comments, R.id.send);
		ListView list = (ListView) comments.findViewById(R.id.list);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Sending a comment sets result code 1 on the comments screen.
		assertEquals(1, shadowOf(comments).getResultCode());
		// Tapping the comment opens its replies screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity replies = next(comments, SubCommentsActivity.class);
		type(replies, R.id.comment, "Same here");
		click(replies, R.id.send);
		ListView replyList = (ListView) replies.findViewById(R.id.list);
		StandIn.await(() -> replyList.getAdapter() != null && replyList.getAdapter().getCount() == 1);
	}

	@Test
	public void theOwnAvatarIsReplacedByACameraPicture() throws Exception {
		// Storage is reported as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.my_profile);
		ProfileActivity profile = next(home, ProfileActivity.class);
		String before = session.getUserAvatar();
		click(profile, R.id.changeAvatarIcon);
		ListView options = (ListView) AccountsFlow.dialog(R.string.change_photo_user).findViewById(R.id.list_multimedia);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		// Option 0 starts the image capture for a result.
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the PNG to the path the app passed as EXTRA_OUTPUT, then delivers
		// RESULT_OK as the camera app would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), Files.readAllBytes(PICTURE.toPath()));
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		AccountsFlow.press(R.string.photo_successsfully_uploaded, DialogInterface.BUTTON_POSITIVE);
		// The session's avatar url must change and point at an "/img/avatar-" path.
		StandIn.await(() -> !before.equals(session.getUserAvatar()));
		assertTrue(session.getUserAvatar().contains("/img/avatar-"));
		// After the change, the profile sets result code 1.
		assertEquals(1, shadowOf(profile).getResultCode());
	}

	@Test
	public void aGalleryPictureWithoutAFilePathIsRefusedWithAMessage() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.my_profile);
		ProfileActivity profile = next(home, ProfileActivity.class);
		click(profile, R.id.changeAvatarIcon);
		ListView options = (ListView) AccountsFlow.dialog(R.string.change_photo_user).findViewById(R.id.list_multimedia);
		// Option 1 opens the gallery picker.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A provider that has no file path column, a picture the media store has no row for, and
		// a provider that is not there at all.
		Uri noPath = Uri.parse("content://gallery/images/7");
		// This cursor reports every column as missing (-1) while claiming a first row, so no file
		// path column can be read.
		shadowOf(profile.getContentResolver()).setCursor(noPath, new BaseCursor() {
			@Override
			public int getColumnIndex(String columnName) {
				return -1;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public void close() {
			}
		});
		// All three URIs must end in the same internal-error toast. The toast is reset first, so
		// each round sees only its own.
		for (Uri picture : new Uri[] {noPath, Uri.parse("content://media/external/images/media/7"), Uri.parse("content://nowhere/images/7")}) {
			ShadowToast.reset();
			shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
			assertEquals(profile.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
		}
	}
}
