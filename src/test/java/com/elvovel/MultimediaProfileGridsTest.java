/*
 * Opens the logged-in user's own profile, checks that its photo and video tabs list his items, and
 * opens a video in the multimedia viewer. Tabs are switched by tag on the activity's
 * FragmentTabHost. Each grid is read from the fragment found under that same tag once its view
 * exists.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.GridView;
import android.widget.TabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Issue 9 job 11: a user's photo and video grids on his profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MultimediaProfileGridsTest.FrameworkTabHost.class, MultimediaProfileGridsTest.FrameworkTabSpec.class })
public class MultimediaProfileGridsTest {
	/** Lets the framework's tab host run instead of Robolectric's, which finds no tab widget here. */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	// Listed next to FrameworkTabHost in the class's @Config, it replaces Robolectric's shadow of
	// TabHost.TabSpec in the same way.
	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	@Rule
	public StandIn standIn = new StandIn();

	private static GridView tab(ProfileActivity profile, String tag) {
		((FragmentTabHost) profile.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		// The one-element array carries the fragment out of the await lambda. The await ends only
		// when a fragment under the tag exists and has a view.
		Fragment[] grid = new Fragment[1];
		StandIn.await(() -> (grid[0] = profile.getSupportFragmentManager().findFragmentByTag(tag)) != null && grid[0].getView() != null);
		return (GridView) grid[0].getView().findViewById(R.id.grid);
	}

	@Test
	public void theOwnProfileShowsTheUsersPhotosAndVideos() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("newsdesk", "newsdesk123");
		// startActivity(Class, Bundle) is HomeActivity's own method. follow then builds the
		// ProfileActivity that it started.
		home.startActivity(ProfileActivity.class, null);
		ProfileActivity profile = MultimediaSteps.follow(home, ProfileActivity.class);
		GridView photos = tab(profile, "menubar_photos");
		// The newsdesk user has one photo and three videos. Video position 2 is the one titled
		// "Goal by Rueda".
		StandIn.await(() -> photos.getCount() == 1);
		GridView videos = tab(profile, "menubar_videos");
		StandIn.await(() -> videos.getCount() == 3);

		MultimediaSteps.click(videos, 2);
		MultimediaDetailActivity viewer = MultimediaSteps.follow(profile, MultimediaDetailActivity.class);
		assertEquals("Goal by Rueda", MultimediaSteps.text(viewer.getWindow().getDecorView(), R.id.title_multimedia));
	}
}
