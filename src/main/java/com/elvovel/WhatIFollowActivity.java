/*
 * The "feed" row of the drawer: the feed of what the user follows (a FeedListFragment without
 * arguments, which loads the user's feed) under a strip of the followed teams' matches. The strip
 * is a pager of MatchesFragment cards from GetMatchesFollows without a team id, and a timer turns
 * it to the next card every few seconds while the screen is in front. A card pauses the timer
 * while its team selector is open and starts it again when the selector closes. The refresh menu
 * item reloads the feed and the strip, as does a change of the followed teams; the add-teams item
 * opens AddTeamsActivity over every team, the add-players item AddPlayersActivity.
 */
package com.elvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetMatchesFollows;
import com.elvovel.model.Match;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatIFollowActivity extends FanscupActivity {

	/**
	 * Time each match card stays before the strip turns to the next one.
	 */
	private static final long MATCHES_ROTATION_MILLIS = 5000;

	private ViewPager matchesViewPager;
	private TeamFeedFragment.MatchesPagerAdapter pagerAdapter;
	private Timer rotationTimer;
	private FeedListFragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.feed_layout, false);
		getSupportActionBar().setTitle(R.string.feed);
		// The strip shows only once followed matches have arrived.
		matchesViewPager = (ViewPager) findViewById(R.id.viewpager);
		matchesViewPager.setVisibility(View.GONE);
		updateFeed();
		updateFollowedMatches();
		LocalBroadcastManager.getInstance(this).registerReceiver(teamsChanged, new IntentFilter("event-teams-changed"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseTimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.what_i_follow_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.update) {
			updateFeed();
			updateFollowedMatches();
			return true;
		} else if (i == R.id.add_teams) {
			// AddTeamsActivity's own way in: from the feed it searches every team.
			Intent intent = new Intent(this, AddTeamsActivity.class);
			intent.putExtra("Extra From Feed", true);
			startActivityForResult(intent, REQUEST_LOGOUT);
			return true;
		} else if (i == R.id.add_players) {
			// Without wizard extras AddPlayersActivity shows the followed players and searches.
			startActivityForResult(new Intent(this, AddPlayersActivity.class), REQUEST_LOGOUT);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(teamsChanged);
	}

	/**
	 * A team followed or unfollowed anywhere changes this feed and its matches strip.
	 */
	private BroadcastReceiver teamsChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFeed();
			updateFollowedMatches();
		}
	};

	/**
	 * Sends action 21 (a guest tried to like) to the FeedListFragment in the container, as
	 * TeamPlayerFeedActivity does.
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

	/**
	 * Starts turning the matches strip; a timer that is already running is kept.
	 */
	public void startTimer() {
		if (rotationTimer == null) {
			rotationTimer = new Timer();
			rotationTimer.scheduleAtFixedRate(new RotationTask(), MATCHES_ROTATION_MILLIS, MATCHES_ROTATION_MILLIS);
		}
	}

	public void pauseTimer() {
		if (rotationTimer != null) {
			rotationTimer.cancel();
			rotationTimer = null;
		}
	}

	/**
	 * Timer runs this on its own thread, so the page change is posted to the UI thread.
	 */
	private class RotationTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pagerAdapter != null && !isFinishing()) {
						int count = pagerAdapter.getCount();
						if (count > 1) {
							matchesViewPager.setCurrentItem((matchesViewPager.getCurrentItem() + 1) % count, true);
						}
					}
				}
			});
		}
	}

	private void updateFeed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("FeedListFragmentTag") != null && listFragment != null) {
			listFragment.restartFeed();
			listFragment.initFeedRoba();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			listFragment = new FeedListFragment();
			fragmentTransaction.replace(R.id.container, listFragment, "FeedListFragmentTag");
			fragmentTransaction.commit();
		}
	}

	/**
	 * The two-argument request covers the matches of every team the user follows. Without a token
	 * nothing is followed, so nothing is asked.
	 */
	private void updateFollowedMatches() {
		String token = session.getToken(getBaseContext());
		if (token != null) {
			GetMatchesFollows matches = new GetMatchesFollows(new MatchesFollowsListener(), token);
			AsyncTaskHelper.startMyTask(matches);
		}
	}

	private class MatchesFollowsListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A reply that arrives while the screen is closing is dropped.
			if (isFinishing())
				return;
			int statusCode = ResponseParser.getStatusCode(response);
			if (statusCode == 200) {
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
				if (data != null) {
					JSONArray partidos = data.optJSONArray("partidos");
					ArrayList<Match> matchesFollowed = Match.matches(partidos);
					if (matchesFollowed.size() > 0) {
						pagerAdapter = new TeamFeedFragment.MatchesPagerAdapter(getSupportFragmentManager(), matchesFollowed);
						matchesViewPager.setAdapter(pagerAdapter);
						matchesViewPager.setVisibility(View.VISIBLE);
					} else {
						pagerAdapter = null;
						matchesViewPager.setAdapter(null);
						matchesViewPager.setVisibility(View.GONE);
					}
				}
			} else if (statusCode == 1003) {
				invalidTokenGoToLogin();
			}
		}
	}
}
