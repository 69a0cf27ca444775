/*
 * Shows the feed of one team or player, chosen by the id, name and kind passed in the launching
 * intent's extras. onCreate hides the pager from the shared feed layout, sets a title when a
 * usable name was passed, and calls updateFeed. updateFeed either refreshes the FeedListFragment
 * already hosted in the container or creates one aimed at the team or player id. The refresh menu
 * item goes through updateFeed in the same way.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class TeamPlayerFeedActivity extends FanscupActivity {

	private String teamPlayerName;
	private String teamPlayerFanscupId;
	/**
	 * Stays true unless the extra says otherwise; the extra's own default is also true, so a
	 * missing kind is treated as a team.
	 */
	private boolean isTeam = true;
	private FeedListFragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.feed_layout, true);
		findViewById(R.id.viewpager).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();
		teamPlayerFanscupId = bundle.getString("bundleTeamPlayerId");
		teamPlayerName = bundle.getString("bundleTeamPlayerName");
		isTeam = bundle.getBoolean("bundleTeamPlayerType", true);
		// A null name, an empty one, or the literal text "null" in any case leaves the default
		// title in place.
		if (teamPlayerName != null && !teamPlayerName.equalsIgnoreCase("") && !teamPlayerName.equalsIgnoreCase("null")) {
			if (isTeam) {
				getSupportActionBar().setTitle(String.format(getString(R.string.feed_of_team), teamPlayerName));
			} else {
				getSupportActionBar().setTitle(String.format(getString(R.string.feed_of_player), teamPlayerName));
			}
		}
		updateFeed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.update_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.update) {
			updateFeed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends ACTION_LOGIN only to a fragment whose class is exactly FeedListFragment, so a subclass in
	 * the container is ignored, as is one that is being removed.
	 */
	public void checkIfIsPhantom() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.container);
		if (fragment != null) {
			if (fragment.getClass() == FeedListFragment.class) {
				if (!fragment.isRemoving())
					((FeedListFragment) fragment).performAction(FanscupFragment.ACTION_LOGIN);
			}
		}
	}

	private void updateFeed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reuse needs both the tagged fragment in the manager and the field set; if either is
		// missing, a new fragment replaces whatever is in the container.
		if (fragmentManager.findFragmentByTag("FeedListFragmentTag") != null && listFragment != null) {
			listFragment.restartFeed();
			listFragment.initFeedRoba();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			listFragment = new FeedListFragment();
			fragmentTransaction.replace(R.id.container, listFragment, "FeedListFragmentTag");
			// The id goes onto the fragment before commit, so it is already set when the fragment
			// is created; only one of the two fields is set, depending on isTeam.
			if (isTeam)
				listFragment.showTeamFeed = teamPlayerFanscupId;
			else
				listFragment.showPlayerFeed = teamPlayerFanscupId;
			// Retaining the instance keeps these fields across configuration changes.
			listFragment.setRetainInstance(true);
			fragmentTransaction.commit();
		}
	}
}
