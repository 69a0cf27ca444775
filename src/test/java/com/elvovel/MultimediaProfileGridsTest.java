package com.elvovel;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9 job 11: a user's photo and video grids on his profile. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaProfileGridsTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static GridView tab(ProfileActivity profile, String tag) {
		((FragmentTabHost) profile.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		Fragment[] grid = new Fragment[1];
		StandIn.await(() -> (grid[0] = profile.getSupportFragmentManager().findFragmentByTag(tag)) != null && grid[0].getView() != null);
		return (GridView) grid[0].getView().findViewById(R.id.grid);
	}

	@Test
	public void theOwnProfileShowsTheUsersPhotosAndVideos() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("newsdesk", "newsdesk123");
		home.startActivity(ProfileActivity.class, null);
		ProfileActivity profile = MultimediaSteps.follow(home, ProfileActivity.class);
		GridView photos = tab(profile, "menubar_photos");
		StandIn.await(() -> photos.getCount() == 1);
		GridView videos = tab(profile, "menubar_videos");
		StandIn.await(() -> videos.getCount() == 3);

		MultimediaSteps.click(videos, 2);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(profile, MultimediaDetailActivity.class);
		assertEquals("Goal by Rueda", MultimediaSteps.text(viewer.getWindow().getDecorView(), R.id.title_multimedia));
	}
}
