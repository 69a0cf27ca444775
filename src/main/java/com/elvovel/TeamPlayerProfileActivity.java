/*
 * Profile screen for one team or player site, described by the id, name, URL and kind passed as
 * extras. A ViewPager with TeamPlayerProfileAdapter shows the profile pages, and page selections
 * are counted to refresh the banner ad. Album fragments register back delegates so that back first
 * steps within an album. The NewsListFragment captured in onAttachFragment serves news item
 * clicks, back-stack changes and getAdView. Fragment actions 131 to 138 are turned into analytics
 * screen paths, and all other actions go to the base activity.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.model.Team;
import com.elvovel.widget.TeamPlayerProfileAdapter;

public class TeamPlayerProfileActivity extends FanscupActivity implements FragmentManager.OnBackStackChangedListener,AdapterView.OnItemClickListener  {

	private TeamPlayerProfileAdapter teamPlayerProfileAdapter;
	private ViewPager pager;
	private Team currentTeam;

	/**
	 * Both stay null until an album fragment registers itself; onBackPressed only asks a delegate
	 * that is non-null.
	 */
	public OnBackPressedDelegate onPhotosBackPressedDelegate = null;
	public OnBackPressedDelegate onVideosBackPressedDelegate = null;

	private String token = null;
	private String competitionId = null;
	private String competitionName = null;
	private String siteId = null, siteName, siteURL;
	protected boolean isTeam = true;
    private NewsListFragment listFragment;
	/**
	 * Keys callers must use when putting extras into the intent that starts this activity.
	 */
	public static String EXTRA_SITE_ID = "Extra site ID",
			EXTRA_SITE_NAME = "Extra site name",
			EXTRA_SITE_URL = "Extra site URL",
			EXTRA_PROFILE_IS_TEAM = "Extra profile is team";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentViewWithNavigationDrawer(R.layout.team_player_profile_activity, true);

        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras, every site field stays null and the profile is treated as a team.
			this.isTeam = bundle.getBoolean(EXTRA_PROFILE_IS_TEAM,true);
			siteId = bundle.getString(EXTRA_SITE_ID);
			siteName = bundle.getString(EXTRA_SITE_NAME);
			siteURL = bundle.getString(EXTRA_SITE_URL);
		}

        // For players currentTeam stays null. For teams, onResume puts it into the session each
        // time the screen comes back to the front.
        if(isTeam)
            currentTeam = new Team(siteName, siteId, siteURL);

		// With no name extra, the app name is used as the title.
		if(siteName == null)
			siteName = getString(R.string.app_name);
		getSupportActionBar().setTitle(siteName);

		// Read once here; getToken returns this copy to subclasses.
		token = session.getToken(this);

		// init the view pager
		teamPlayerProfileAdapter = new TeamPlayerProfileAdapter(getSupportFragmentManager(), this, isTeam, siteId);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(teamPlayerProfileAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                homeAdCounter++;
                // Example: with HOME_AD_REFRESH at 5, the banner refreshes on the 5th, 10th and
                // later selections. A value of 0 or less turns refreshing off, and the first test
                // also prevents a modulo by zero.
                if (HOME_AD_REFRESH > 0 && homeAdCounter % HOME_AD_REFRESH == 0)
                    refreshBanner();


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
		tabs.setBackgroundColor(session.getHeadersColor());
		
		tabs.setViewPager(pager);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		initAdBanner("Profiles Banner Ad", R.id.adViewTeamPlayerProfiles);


	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isTeam)
            session.setCurrentTeam(currentTeam);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_options, menu);
		getMenuInflater().inflate(R.menu.team_player_profile_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.update) {
			// Only notifies the pager adapter; the pages reload only as far as the adapter does so
			// on that call.
			if (teamPlayerProfileAdapter != null)
				teamPlayerProfileAdapter.notifyDataSetChanged();
			return true;
		} else if (i == R.id.team_player_feed) {
			// The feed of this team or player on a screen of its own.
			Intent intent = new Intent(this, TeamPlayerFeedActivity.class);
			intent.putExtra("bundleTeamPlayerId", siteId);
			intent.putExtra("bundleTeamPlayerName", siteName);
			intent.putExtra("bundleTeamPlayerType", isTeam);
			startActivityForResult(intent, REQUEST_LOGOUT);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	protected String getCompetitionId() {
		return competitionId;
	}

	protected void setCompetitionId(String competitionId) {
		this.competitionId = competitionId;
	}

	protected String getCompetitionName() {
		return competitionName;
	}

	protected void setCompetitionName(String competitionName) {
		this.competitionName = competitionName;
	}

	protected String getToken() {
		return token;
	}

	protected String getSiteId() {
		return siteId;
	}

	// Implemented by fragments that can consume the back event themselves
	public interface OnBackPressedDelegate {
		public boolean onBackPressed();
	}

	/**
	 * Sets the {@link #onPhotosBackPressedDelegate}, used to allow inner navigation between photo albums
	 */
	public void initOnPhotosBackPressedDelegate(MultimediaAlbumFragment fragment) {
		this.onPhotosBackPressedDelegate = fragment;
	}

	/**
	 * Sets the {@link #onVideosBackPressedDelegate}, used to allow inner navigation between video albums
	 */
	public void initOnVideosBackPressedDelegate(MultimediaAlbumFragment fragment) {
		this.onVideosBackPressedDelegate = fragment;
	}



	/*
	 * Listen fragments actions and react
	 */
	@Override
	public boolean onFragmentAction(FanscupFragment fragment, int action) {
		// handled starts as true, so every case in the switch reports the action as consumed; a
		// null fragment returns false without reaching the base class.
		boolean handled = true;

		if (fragment == null)
			return false;

		switch (action) {
		// Each case builds package/activity class/fragment class/TEAM or PLAYER/photos or videos,
		// with /home added for the even codes. For example, action 137 gives ".../PLAYER/videos".
		case 131:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/TEAM/photos");
			break;
		case 132:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/TEAM/photos/home");
			break;
		case 133:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/TEAM/videos");
			break;
		case 134:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/TEAM/videos/home");
			break;
		case 135:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/PLAYER/photos");
			break;
		case 136:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/PLAYER/photos/home");
			break;
		case 137:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/PLAYER/videos");
			break;
		case 138:
			trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + this.getClass().getSimpleName()
					+ "/" + fragment.getClass().getSimpleName() + "/PLAYER/videos/home");
			break;
		default:
			// Any other code goes to the base class, which decides whether it was handled.
			handled = super.onFragmentAction(fragment, action);
		}

		return handled;
	}

	

	@Override
	public void onAttachFragment(Fragment attachedFragment) {
		super.onAttachFragment(attachedFragment);
		// Exact class match: a subclass of NewsListFragment is not captured, and each new attach
		// replaces the previous reference.
		if(attachedFragment.getClass().equals(NewsListFragment.class))
			listFragment = (NewsListFragment) attachedFragment;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is sent under two keys. The static collectionParameter is set
        // before the start so that TeamNewsActivity can read the list's collection. A
        // NewsListFragment must have been attached before this runs.
        Intent intentNews = new Intent(getBaseContext(), TeamNewsActivity.class);
        intentNews.putExtra("pageFanscupId New From Feed", siteId);
        intentNews.putExtra("Num like", position);
        intentNews.putExtra("extra position", position);
        TeamNewsActivity.collectionParameter = listFragment.getCollectionInfo();
        startActivityForResult(intentNews, REQUEST_LOGOUT);
    }

	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int entryCount = fragmentManager.getBackStackEntryCount();
		// Action 31 goes to the news list only when the back stack has just become empty;
		// listFragment must already be set.
		if (entryCount == 0) {
			listFragment.performAction(FanscupFragment.ACTION_SCROLL);
		}
	}


	public View getAdView() {
		return listFragment.adView;
	}

	@Override
	public void onBackPressed() {

        // While the drawer is open, back goes straight to the base class, and the album delegates
        // are not asked.
        if (isDrawerOpen())
            super.onBackPressed();
        else {

            boolean photosBackConsumed = false;
            boolean videosBackConsumed = false;

            // Team profiles have the photos page at 2 and videos at 3, while player profiles have
            // them at 1 and 2. For example, a player profile on page 1 lets the photos delegate
            // handle back first.
            int photosPageNumber = 1;
            if(isTeam)
                photosPageNumber = 2;

            int videosPageNumber = 2;
            if(isTeam)
                videosPageNumber = 3;

            // If the current page is the photos album and the back event is consumed by its "onPhotosBackPressedDelegate", then do nothing
            if (pager.getCurrentItem() == photosPageNumber && onPhotosBackPressedDelegate != null) {
                photosBackConsumed = onPhotosBackPressedDelegate.onBackPressed();
                if (photosBackConsumed)
                    return;
            }
            // If the current page is the videos album and the back event is consumed by its "onVideosBackPressedDelegate", do nothing
            else if (pager.getCurrentItem() == videosPageNumber && onVideosBackPressedDelegate != null) {
                videosBackConsumed = onVideosBackPressedDelegate.onBackPressed();
                if (videosBackConsumed)
                    return;
            }

            // Pass back event to this Activity controller (call super)
            super.onBackPressed();
        }
	}

}
