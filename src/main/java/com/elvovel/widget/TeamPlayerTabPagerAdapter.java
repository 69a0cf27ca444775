package com.elvovel.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvovel.R;
import com.elvovel.TeamPlayerListFragment;

/**
 * The two tabs of the teams or players directory: the featured list (page 1 of
 * TeamPlayerListFragment) and the ones the user follows (page 2).
 */
public class TeamPlayerTabPagerAdapter extends FragmentPagerAdapter {
	private static final int[] TITLES = { R.string.tab_featured_title, R.string.tab_following_title };

	private Context context;
	private boolean isTeam;

	public TeamPlayerTabPagerAdapter(FragmentManager fm, Context context, boolean isTeam) {
		super(fm);
		this.context = context;
		this.isTeam = isTeam;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Fragment getItem(int position) {
		return TeamPlayerListFragment.newInstance(position + 1, isTeam);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(TITLES[position]);
	}
}
