package com.elvovel;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchesExploreTest {
	@Rule public StandIn standIn = new StandIn();

	@Test
	public void explore() throws Exception {
		HomeActivity home = NewsFlow.launch();
		Session s = Session.getInstance();
		System.out.println("XX token=" + s.getToken(home) + " real=" + s.isRealUserLoggedIn() + " fav=" + s.hasFavoriteTeam() + " site=" + s.getCurrentSiteId());
		StandIn.idle(3000);
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			System.out.println("XX frag " + f + " view=" + (f != null ? f.getView() : null));
		ViewPager p = (ViewPager) home.findViewById(R.id.viewpager);
		System.out.println("XX pager " + p.getAdapter().getCount() + " cur=" + p.getCurrentItem());
	}
}
