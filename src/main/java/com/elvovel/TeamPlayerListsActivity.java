/*
 * Tabbed screen listing either teams or players, depending on a boolean extra. The ViewPager gets
 * a TeamPlayerTabPagerAdapter built with that flag, and the tab strip is colored with the
 * session's header color. The search menu item opens SearchTeamPlayersActivity for the same kind.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.widget.TeamPlayerTabPagerAdapter;

public class TeamPlayerListsActivity extends FanscupActivity {

	boolean isTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.team_player_list_activity, false);
		Bundle bundle = getIntent().getExtras();
		// A missing extra defaults to false, so the screen shows players.
		isTeam = bundle.getBoolean("Extra to check if it is team or player activity", false);
		if (isTeam)
			getSupportActionBar().setTitle(R.string.teams);
		else
			getSupportActionBar().setTitle(R.string.players);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		TeamPlayerTabPagerAdapter tabPagerAdapter = new TeamPlayerTabPagerAdapter(getSupportFragmentManager(), this, isTeam);
		viewPager.setAdapter(tabPagerAdapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
		tabs.setBackgroundColor(session.getHeadersColor());
		tabs.setViewPager(viewPager);
		initAdBanner("Profiles Banner Ad", R.id.adViewTeamPlayerList);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.team_player_list_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.searchable_action_bar) {
			// isTeam is passed on so the search screen looks for the same kind as this list.
			startActivity(SearchTeamPlayersActivity.class, isTeam);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
}
