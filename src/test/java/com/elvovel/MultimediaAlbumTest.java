/*
 * Checks the photo and video albums of a team, on home pager pages 2 and 3, and of a player, on
 * profile pages 1 and 2. Each test opens a page and waits for its grid and sub-album strip to
 * fill. It then reads the name and counts, steps into sub-albums, presses back, or follows the
 * intents the viewer starts. Other cases cover a recreated home activity, a logged-out session,
 * items added through the API and a recycled grid cell.
 */
package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static com.elvovel.MultimediaSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvovel.widget.MultimediaCollectionAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9 jobs 1 and 2: the photo and video albums of a team and of a player. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaAlbumTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void teamPhotoAlbumsDrillDownToASubAlbumAndBackUp() {
		HomeActivity home = MultimediaSteps.launch();
		// Page 2 of the home pager is the team's photo album.
		MultimediaAlbumFragment photos = page(home, 2);
		View view = photos.getView();
		Gallery strip = (Gallery) view.findViewById(R.id.gallery);
		GridView grid = (GridView) view.findViewById(R.id.grid);
		// The root album has two sub-albums in the strip and five photos in the grid.
		StandIn.await(() -> strip.getCount() == 2 && grid.getCount() == 5);
		assertEquals("Photo gallery", text(view, R.id.name));
		// The count and its unit sit in separate views, so they are joined for the check.
		assertEquals("2 albums", text(view, R.id.subalbums) + " " + text(view, R.id.albums));
		assertEquals("5 photos", text(view, R.id.records) + " " + text(view, R.id.items));

		// Opening the first sub-album replaces the name, strip and grid with its own contents.
		click(strip, 0);
		StandIn.await(() -> "Matches".equals(text(view, R.id.name)) && strip.getCount() == 2 && grid.getCount() == 3);
		click(strip, 0);
		StandIn.await(() -> "Match day 1".equals(text(view, R.id.name)) && grid.getCount() == 2);
		// A leaf album has no sub-albums, so its strip is hidden.
		assertEquals(View.GONE, strip.getVisibility());

		// Each back press steps up one album level and restores the name, grid and strip; only at
		// the root does back finish the activity.
		home.onBackPressed();
		assertEquals("Matches", text(view, R.id.name));
		assertEquals(3, grid.getCount());
		assertEquals(View.VISIBLE, strip.getVisibility());
		home.onBackPressed();
		assertEquals("Photo gallery", text(view, R.id.name));
		assertEquals(5, grid.getCount());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void theVideosPageStillShowsVideosAfterHomeIsRecreated() {
		MultimediaSteps.launch();
		page(MultimediaSteps.home.get(), 3);
		// Recreates the home activity after its videos page was shown, then fetches page 3 again
		// from the new instance.
		MultimediaSteps.home.recreate();
		View view = page(MultimediaSteps.home.get(), 3).getView();
		GridView grid = (GridView) view.findViewById(R.id.grid);
		StandIn.await(() -> "2".equals(text(view, R.id.records)));
		assertEquals("Video gallery", text(view, R.id.name));
		assertEquals(2, grid.getCount());
	}

	@Test
	public void aSessionWithoutTokenStillLoadsTheTeamsPhotos() {
		HomeActivity home = MultimediaSteps.launch();
		// Logs out before opening the photos page, so the load runs without a token.
		Session.getInstance().logout(home);
		View view = page(home, 2).getView();
		StandIn.await(() -> ((GridView) view.findViewById(R.id.grid)).getCount() == 5 && ((Gallery) view.findViewById(R.id.gallery)).getCount() == 2);
	}

	@Test
	public void anAlbumGridLoadsItsNextPageWhenItsLastCellShows() throws Exception {
		// Adds four photos to album 304 through the API, with a user token, before launching.
		String token = MultimediaSteps.token("ana", "ana123");
		for (int i = 1; i <= 4; i++)
			MultimediaSteps.addPhoto(token, "304", "Fan photo " + i);
		HomeActivity home = MultimediaSteps.launch();
		View view = page(home, 2).getView();
		GridView grid = (GridView) view.findViewById(R.id.grid);
		// The second sub-album in the strip is the one that received the new photos.
		click((Gallery) view.findViewById(R.id.gallery), 1);
		StandIn.await(() -> "Fans".equals(text(view, R.id.name)) && grid.getCount() == 6);
		assertEquals("6 photos", text(view, R.id.records) + " " + text(view, R.id.items));
	}

	@Test
	public void aTeamVideoOpensInTheViewerAndPlaysItsUrl() throws Exception {
		HomeActivity home = MultimediaSteps.launch();
		View view = page(home, 3).getView();
		GridView grid = (GridView) view.findViewById(R.id.grid);
		StandIn.await(() -> grid.getCount() == 2);
		assertEquals("Video gallery", text(view, R.id.name));
		assertEquals("2 videos", text(view, R.id.records) + " " + text(view, R.id.items));

		// Opening the first video leads to the viewer through the started intent.
		click(grid, 0);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(home, MultimediaDetailActivity.class);
		assertEquals("Best goals", text(viewer.getWindow().getDecorView(), R.id.title_multimedia));
		View play = viewer.findViewById(R.id.play);
		// The play button appears only once the item has loaded.
		StandIn.await(() -> play.getVisibility() == View.VISIBLE);
		play.performClick();
		// Play starts an ACTION_VIEW intent whose data is the item's URL.
		Intent watch = MultimediaSteps.started(viewer, Intent.ACTION_VIEW);
		assertEquals(Uri.parse(viewer.getString(R.string.config_api_base_url) + "/img/teal.png"), watch.getData());
	}

	@Test
	public void aPlayersPhotoAndVideoPagesShowHisItems() {
		MultimediaSteps.launch();
		// Opens a player's profile for site 101 directly, rather than a team's.
		Intent intent = new Intent().putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, false)
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, "101").putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, "Pablo Rueda");
		TeamPlayerProfileActivity profile = Robolectric.buildActivity(TeamPlayerProfileActivity.class, intent).setup().get();
		View photos = page(profile, 1).getView();
		StandIn.await(() -> ((GridView) photos.findViewById(R.id.grid)).getCount() == 1);
		// A single item gives the singular unit.
		assertEquals("1 photo", text(photos, R.id.records) + " " + text(photos, R.id.items));
		// A player's album has no sub-album strip.
		assertEquals(View.GONE, photos.findViewById(R.id.gallery).getVisibility());
		View videos = page(profile, 2).getView();
		StandIn.await(() -> ((GridView) videos.findViewById(R.id.grid)).getCount() == 1);
		assertEquals("1 video", text(videos, R.id.records) + " " + text(videos, R.id.items));
	}

	@Test
	public void aRecycledGridCellOfAnItemWithoutThumbnailDropsThePreviousPicture() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MultimediaCollectionAdapter adapter = new MultimediaCollectionAdapter(context);
		String url = context.getString(R.string.config_api_base_url) + "/img/red.png";
		// The second item's thumbnail is the literal text "null", not a JSON null.
		adapter.setArray(new JSONArray().put(new JSONObject().put("thumbnail", url)).put(new JSONObject().put("thumbnail", "null")));
		ImageView cell = (ImageView) adapter.getView(0, null, new FrameLayout(context));
		// Waits until the first cell's picture has loaded and replaced the empty drawable.
		StandIn.await(() -> shadowOf(cell.getDrawable()).getCreatedFromResId() != R.drawable.empty);

		// Passing the old cell as convertView must make the adapter reuse it for the second item.
		assertSame(cell, adapter.getView(1, cell, null));
		// Gives any load still running for the old URL time to finish, so a late overwrite would
		// show up.
		StandIn.idle(300);
		assertEquals(R.drawable.empty, shadowOf(cell.getDrawable()).getCreatedFromResId());
	}
}
