package com.elvovel.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elvovel.CalendarFragment;
import com.elvovel.ClassificationFragment;
import com.elvovel.HomeActivity;
import com.elvovel.MultimediaAlbumFragment;
import com.elvovel.NewsListFragment;
import com.elvovel.PollFragment;
import com.elvovel.R;
import com.elvovel.ResultsMatchesFragment;
import com.elvovel.TeamFeedFragment;
import com.elvovel.TeamPlayerProfileActivity;

/**
 * The pages of a team or player profile, for HomeActivity and TeamPlayerProfileActivity. A team
 * has feed, news, photos (2), videos (3), results, table, calendar and poll; a player has feed,
 * photos (1) and videos (2). Those photo and video indices are the ones the hosts' onBackPressed
 * hands to the album fragments registered here.
 */
public class TeamPlayerProfileAdapter extends FragmentPagerAdapter {
	private static final int[] TEAM_TITLES = { R.string.tab_feed_title, R.string.tab_news_title,
			R.string.tab_photos_title, R.string.tab_videos_title, R.string.tab_results_title,
			R.string.tab_classification_title, R.string.tab_calendar_title, R.string.tab_poll_title };
	private static final int[] PLAYER_TITLES = { R.string.tab_feed_title, R.string.tab_photos_title,
			R.string.tab_videos_title };

	private Context context;
	private boolean isTeam;
	private String siteId;

	public TeamPlayerProfileAdapter(FragmentManager fm, Context context, boolean isTeam, String siteId) {
		super(fm);
		this.context = context;
		this.isTeam = isTeam;
		this.siteId = siteId;
	}

	@Override
	public int getCount() {
		return isTeam ? TEAM_TITLES.length : PLAYER_TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(isTeam ? TEAM_TITLES[position] : PLAYER_TITLES[position]);
	}

	/**
	 * The other pages find their team through the host (getSiteId, getToken) or the session's
	 * current team; the album pages are set up in instantiateItem.
	 */
	@Override
	public Fragment getItem(int position) {
		if (position == getPhotosPosition() || position == getVideosPosition()) {
			return new MultimediaAlbumFragment();
		}
		if (!isTeam) {
			return TeamFeedFragment.newInstance(false, siteId);
		}
		switch (position) {
		case 0:
			return TeamFeedFragment.newInstance(true, siteId);
		case 1:
			return new NewsListFragment();
		case 4:
			return new ResultsMatchesFragment();
		case 5:
			return new ClassificationFragment();
		case 6:
			return new CalendarFragment();
		default:
			return new PollFragment();
		}
	}

	/**
	 * Album pages get their mode (and a player's id) and become the host's back delegate here
	 * rather than in getItem, because pages restored with a recreated activity come back through
	 * this method only, with their fields reset. setMode keeps a page that already has its mode.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		if (item instanceof MultimediaAlbumFragment) {
			MultimediaAlbumFragment albumFragment = (MultimediaAlbumFragment) item;
			boolean photos = position == getPhotosPosition();
			if (isTeam) {
				albumFragment.setMode(photos ? MultimediaAlbumFragment.Mode.PHOTOS_TEAM : MultimediaAlbumFragment.Mode.VIDEOS_TEAM);
			} else {
				albumFragment.setPlayerId(siteId);
				albumFragment.setMode(photos ? MultimediaAlbumFragment.Mode.PHOTOS_PLAYER : MultimediaAlbumFragment.Mode.VIDEOS_PLAYER);
			}

			if (context instanceof HomeActivity) {
				if (photos)
					((HomeActivity) context).initOnPhotosBackPressedDelegate(albumFragment);
				else
					((HomeActivity) context).initOnVideosBackPressedDelegate(albumFragment);
			} else if (context instanceof TeamPlayerProfileActivity) {
				if (photos)
					((TeamPlayerProfileActivity) context).initOnPhotosBackPressedDelegate(albumFragment);
				else
					((TeamPlayerProfileActivity) context).initOnVideosBackPressedDelegate(albumFragment);
			}
		}
		return item;
	}

	/**
	 * The update menu item calls notifyDataSetChanged: every page is then detached and attached
	 * again, so each one rebuilds its view and reloads in onActivityCreated.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	private int getPhotosPosition() {
		return isTeam ? 2 : 1;
	}

	private int getVideosPosition() {
		return isTeam ? 3 : 2;
	}
}
