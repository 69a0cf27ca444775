package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static com.elvovel.MultimediaSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9 jobs 1 and 2: the photo and video albums of a team and of a player. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaAlbumTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void teamPhotoAlbumsDrillDownToASubAlbumAndBackUp() {
		long t0=System.currentTimeMillis();
		HomeActivity home = MultimediaSteps.launch();
		System.out.println("T launch "+(System.currentTimeMillis()-t0));
		MultimediaAlbumFragment photos = page(home, 2);
		View view = photos.getView();
		Gallery strip = (Gallery) view.findViewById(R.id.gallery);
		GridView grid = (GridView) view.findViewById(R.id.grid);
		StandIn.await(() -> strip.getCount() == 2 && grid.getCount() == 5);
		System.out.println("T loaded "+(System.currentTimeMillis()-t0));
		assertEquals("Photo gallery", text(view, R.id.name));
		assertEquals("2 albums", text(view, R.id.subalbums) + " " + text(view, R.id.albums));
		assertEquals("5 photos", text(view, R.id.records) + " " + text(view, R.id.items));

		click(strip, 0);
		StandIn.await(() -> "Matches".equals(text(view, R.id.name)) && strip.getCount() == 2 && grid.getCount() == 3);
		click(strip, 0);
		StandIn.await(() -> "Match day 1".equals(text(view, R.id.name)) && grid.getCount() == 2);
		assertEquals(View.GONE, strip.getVisibility());

		System.out.println("T drilled "+(System.currentTimeMillis()-t0));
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
}
