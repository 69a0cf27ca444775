/*
 * Checks MatchActivity's photos page for match 501. It shows that match's album and opens a photo
 * in the viewer, keeps earlier photos when a refresh brings new ones, and replaces its contents
 * when update() gets another album. Every test opens the match through openMatch and then waits on
 * the grid count or the header texts, since loading runs in the background.
 */
package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static com.elvovel.MultimediaSteps.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 9 job 10: the photos tab of a match. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaMatchPhotosTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static MatchActivity openMatch() {
		MultimediaSteps.launch();
		// launch runs first so a guest session exists before MatchActivity is built with the match
		// and page extras.
		Intent intent = new Intent().putExtra("matchId", "501").putExtra("pageId", "1");
		return Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
	}

	/**
	 * Collects each adapter item's photo_id into a set, so duplicates collapse and order does not
	 * matter.
	 */
	private static Set<String> ids(GridView grid) {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < grid.getCount(); i++)
			ids.add(((JSONObject) grid.getAdapter().getItem(i)).optString("photo_id"));
		return ids;
	}

	@Test
	public void theMatchPhotosTabShowsTheMatchAlbumAndOpensAPhoto() {
		MatchActivity match = openMatch();
		View photos = ((MatchPhotosFragment) page(match, R.id.pager, 1)).getView();
		GridView grid = (GridView) photos.findViewById(R.id.grid);
		StandIn.await(() -> grid.getCount() == 2);
		assertEquals("Match day 1", text(photos, R.id.name));
		// The count and the word are in separate views, records and photos, so they are joined
		// with a space before comparing.
		assertEquals("2 photos", text(photos, R.id.records) + " " + text(photos, R.id.photos));

		click(grid, 0);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(match, MultimediaDetailActivity.class);
		assertEquals("First goal", text(viewer.getWindow().getDecorView(), R.id.title_multimedia));
	}

	@Test
	@Config(qualifiers = "h1600dp")
	public void aRefreshWithNewPhotosKeepsEveryPhotoShownBefore() throws Exception {
		String token = MultimediaSteps.token("ana", "ana123");
		for (int i = 1; i <= 4; i++)
			MultimediaSteps.addPhoto(token, "302", "Stand " + i);
		MatchActivity match = openMatch();
		MatchPhotosFragment photos = page(match, R.id.pager, 1);
		GridView grid = (GridView) photos.getView().findViewById(R.id.grid);
		// The album held two photos, as the first test shows, so four uploads make six.
		StandIn.await(() -> grid.getCount() == 6);
		Set<String> before = ids(grid);

		MultimediaSteps.addPhoto(token, "302", "Stand 5");
		MultimediaSteps.addPhoto(token, "302", "Stand 6");
		// update with the same album refreshes it. The records text reaching 8 marks the refresh
		// as done, and the idle lets the grid catch up.
		photos.update("302", "1");
		StandIn.await(() -> "8".equals(text(photos.getView(), R.id.records)));
		StandIn.idle(200);
		Set<String> after = ids(grid);
		assertEquals(8, grid.getCount());
		// A set of 8 ids from 8 items proves no photo is shown twice. Keeping only the earlier ids
		// must then leave all six of them.
		assertEquals(8, after.size());
		after.retainAll(before);
		assertEquals(before, after);
	}

	@Test
	public void anotherAlbumReplacesThePhotosOfThePreviousOne() {
		MatchActivity match = openMatch();
		MatchPhotosFragment photos = page(match, R.id.pager, 1);
		GridView grid = (GridView) photos.getView().findViewById(R.id.grid);
		StandIn.await(() -> grid.getCount() == 2);

		// Album 303 replaces the shown album. Once its header reads Match day 2, the grid must
		// hold only photo 403 and none of the previous two.
		photos.update("303", "1");
		StandIn.await(() -> "Match day 2".equals(text(photos.getView(), R.id.name)));
		StandIn.idle(200);
		assertEquals(Collections.singleton("403"), ids(grid));
	}
}
