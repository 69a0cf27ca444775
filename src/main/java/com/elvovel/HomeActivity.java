/*
 * Hosts the home screen: a tabbed ViewPager of team or player profile pages built for the
 * session's default or favorite team, with a rotating ad banner and back-press hand-off to the
 * photo and video tabs. onCreate reads notification extras and either fetches a news item or opens
 * a match, asking which followed team to use when both sides are favorites. It also registers the
 * device for per-team notifications, waiting for the device-token-ready broadcast while the device
 * token is still empty. Two local broadcast receivers are registered in onCreate and released in
 * onDestroy, and a CheckRascaGana request may end in a promotion dialog.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.CheckRascaGana;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.TeamPlayerProfileAdapter;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FanscupActivity implements FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener {
	public static String	EXTRA_SITE_ID		= "Extra site ID";
	public static String	EXTRA_SITE_NAME		= "Extra site name";
	public static String	EXTRA_SITE_URL		= "Extra site URL";
	public static String	EXTRA_PROFILE_IS_TEAM	= "Extra profile is team";

	/**
	 * Static, so it counts live HomeActivity objects across the process: raised in onCreate and
	 * lowered in onDestroy.
	 */
	private static int		numberOfHomeInstances	= 0;
	private BitmapDownloadManager	bitmapDownloadManager;

	private Team currentTeam;
	private String token = null;
	private String competitionId = null;
	private String competitionName = null;

	/**
	 * Picks the tab indices onBackPressed treats as photos and videos: 2 and 3 when true, 1 and 2
	 * when false.
	 */
	protected boolean isTeam = true;
	/**
	 * Set when notification registration had to wait for an empty device token; the
	 * deviceTokenReady receiver checks and clears it before retrying.
	 */
	private boolean pendingNotifications = false;

	private ViewPager pager;
	private TeamPlayerProfileAdapter teamPlayerProfileAdapter;

	private NewsListFragment listFragment;
	GCMManager gcmManager = null;

	//constantes para notificaciones de partidos, equipos, etc..
	private String section;
	private String sectionId;
	private String pageFanscupIdExtra;
	private String pageFanscupIdExtra2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.team_player_profile_activity, false);

		numberOfHomeInstances++;

		Intent i = getIntent();
		Bundle extras = null;
		if (i != null) {
			extras = i.getExtras();
		}

		// All notification fields are reset first so a recreated activity never keeps values from
		// an earlier intent when the new one has no extras.
		pendingNotifications = false;
		section = null;
		sectionId = null;
		pageFanscupIdExtra = null;
		pageFanscupIdExtra2 = null;
		if (extras != null){
			pendingNotifications = extras.getBoolean("Pending notifications", false);
			section = extras.getString("Section extra");
			sectionId = extras.getString("ID extra");
			pageFanscupIdExtra = extras.getString("Page Fanscup ID extra");
			// The second page id is only read for "partido" intents, so it stays null for every
			// other section.
			if (section != null) {
				if (section.equalsIgnoreCase("partido")) {
					pageFanscupIdExtra2 = extras.getString("Page Fanscup ID extra 2");
				}
			}
		}

		gcmManager = new GCMManager(this);
		gcmManager.initialize();

		//clear the BitmapDownloadManager cache at startup
		clearBDMCache();

		if(pendingNotifications){
			pendingNotifications = false;
			sendGoalNotifications(session.getToken(getBaseContext()), session.getUserProfile().favoriteTeams);
		}

		// Without a favorite team no pager, adapter or tabs are built, so pager and
		// teamPlayerProfileAdapter stay null; onOptionsItemSelected and onBackPressed check for
		// that.
		if (session.hasFavoriteTeam()) {		// If there is no favorite team, everything is a mess
			if (!session.hasDefaultTeam()) {
				// The title gets the favorite team's name only on this branch; with a default team
				// the title is left as it is.
				getSupportActionBar().setTitle(getString(R.string.app_name) + " - " + session.getFavoriteTeam().teamName);
				currentTeam = session.getFavoriteTeam();
			} else {
				currentTeam = session.getDefaultTeam();
			}

			token = session.getToken(this);
			teamPlayerProfileAdapter = new TeamPlayerProfileAdapter(getSupportFragmentManager(), this, true, currentTeam.item_id);
			pager = (ViewPager) findViewById(R.id.viewpager);
			pager.setAdapter(teamPlayerProfileAdapter);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					homeAdCounter++;
					// The positive check skips refresh when HOME_AD_REFRESH is zero or less and so
					// avoids a modulo by zero. With HOME_AD_REFRESH = 3 the banner refreshes on
					// the 3rd, 6th, 9th page selection.
					if ((HOME_AD_REFRESH > 0) && (homeAdCounter%HOME_AD_REFRESH == 0)) {
						refreshBanner();
					}
				}

			});

			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
			tabs.setBackgroundColor(session.getHeadersColor());
			tabs.setViewPager(pager);

			initAdBanner("Profiles Banner Ad", R.id.adViewTeamPlayerProfiles);
		}

		// Both receivers must be unregistered in onDestroy with the same objects, or the
		// LocalBroadcastManager keeps this activity referenced.
		LocalBroadcastManager.getInstance(this).registerReceiver(mLogout, new IntentFilter("event-user-logged-out"));
		LocalBroadcastManager.getInstance(this).registerReceiver(deviceTokenReady, new IntentFilter("device-token-ready"));
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		if(section != null && sectionId != null && pageFanscupIdExtra != null){
			if (section.equalsIgnoreCase("noticia")) {
				GetDetailFanscup getNew = new GetDetailFanscup(new GetNewListener(pageFanscupIdExtra ), Session.getInstance().getToken(getBaseContext()), sectionId, pageFanscupIdExtra);
				AsyncTaskHelper.startMyTask(getNew);
			}else if (section.equalsIgnoreCase("partido")) {
				//Ask user what team has a match
				String pageId = whatTeamImFollowing();
				// A null result means neither match team is a favorite, or there is no profile;
				// returning here also skips the CheckRascaGana request below.
				if (pageId == null) return;
				// An empty string means both teams are favorites, so the user has to pick which
				// page the match opens under.
				if (pageId.equalsIgnoreCase("")) {
					chooseTeam();
				}else {
					startMatchActivity(sectionId, pageId);
				}
			}
		}

		// Setting the flag after starting the request means it is sent only once while the flag
		// stays true, however many times this screen is created.
		if(!dontShowAgainRascaYGanaInThisSession){
			CheckRascaGana checkRascaGana = new CheckRascaGana(new CheckRascaGanaListener(), session.getToken(getBaseContext()));
			AsyncTaskHelper.startMyTask(checkRascaGana);
			dontShowAgainRascaYGanaInThisSession = true;
		}
	}

	/**
	 * Shows a dialog with one button per team, labelled with names looked up in the favorites; if
	 * either name can't be resolved no dialog appears and nothing opens. It can't be cancelled, so
	 * the user must choose a side.
	 */
	private void chooseTeam() {
		final UserProfile uP = Session.getInstance().getUserProfile();
		if (uP == null) return;
		ArrayList<Team> myTeams = uP.favoriteTeams;
		if ((myTeams == null) || (myTeams.size() == 0)) return;

		final String myTeamName = Team.getTeamName(myTeams, pageFanscupIdExtra);
		final String rivalTeamName = Team.getTeamName(myTeams, pageFanscupIdExtra2);
		if ((myTeamName == null) || (rivalTeamName == null)) return;

		new AlertDialog.Builder(this)
			.setMessage(getString(R.string.select_your_team))
			.setCancelable(false)
			.setPositiveButton(myTeamName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMatchActivity(sectionId, pageFanscupIdExtra);
				}

			})
			.setNegativeButton(rivalTeamName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMatchActivity(sectionId, pageFanscupIdExtra2);
				}

			})
			.show();
	}

	/**
	 * Started for a result with REQUEST_LOGOUT, the same request code used for every activity this
	 * screen launches.
	 */
	private void startMatchActivity(String matchId, String pageId) {
		Intent intent = new Intent(this, MatchActivity.class);
		intent.putExtra("matchId", matchId);
		intent.putExtra("pageId", pageId);
		startActivityForResult(intent, REQUEST_LOGOUT);
	}

	/**
	 * Returns pageFanscupIdExtra when only the first team is a favorite, pageFanscupIdExtra2 when
	 * only the second is, "" when both are, and null when neither is or when the profile or team
	 * list is missing.
	 */
	private String whatTeamImFollowing() {
		String pageFanscupId = null;
		UserProfile uP = Session.getInstance().getUserProfile();
		if (uP == null) return pageFanscupId;
		ArrayList<Team> myTeams = uP.favoriteTeams;
		if (myTeams == null) return pageFanscupId;

		boolean im1 = false;
		boolean im2 = false;
		if (Team.isInTeamsArray(myTeams, pageFanscupIdExtra)) {
			im1 = true;
		}
		if (Team.isInTeamsArray(myTeams, pageFanscupIdExtra2)) {
			im2 = true;
		}
		if (im1 && !im2) {
			pageFanscupId = pageFanscupIdExtra;
		}else if (!im1 && im2) {
			pageFanscupId = pageFanscupIdExtra2;
		}else if (im1 && im2){
			pageFanscupId = "";
		}

		return pageFanscupId;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// BDM
		bitmapDownloadManager.discardUnusedCacheKeys();
		// Play Services and pending messages are rechecked on every resume, not just at creation.
		gcmManager.checkPlayServices();
		gcmManager.resetMessages();

		if (session != null) {
			// Copies this activity's team back into the shared session each time it comes to the
			// foreground, so other screens see the team this home shows.
			session.setCurrentTeam(currentTeam);
			@SuppressWarnings("unused")
			UserProfile user = session.getUserProfile();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		numberOfHomeInstances--;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceTokenReady);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The refresh item rebuilds the pager pages through notifyDataSetChanged and is consumed
		// even when no adapter exists.
		if (item.getItemId() == R.id.update) {
			if(teamPlayerProfileAdapter != null){
				teamPlayerProfileAdapter.notifyDataSetChanged();
			}
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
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

	/**
	 * Reads currentTeam directly, so it needs the favorite-team branch of onCreate to have run.
	 */
	protected String getSiteId() {
		return currentTeam.item_id;
	}

	/**
	 * Set by the photos fragment through initOnPhotosBackPressedDelegate; null means back presses
	 * on that tab go straight to the superclass.
	 */
	public OnBackPressedDelegateForHome	onPhotosBackPressedDelegate	= null;

	public interface OnBackPressedDelegateForHome {
		/** Returns true if the back press was consumed by the delegate. */
		public boolean onBackPressedForHomeActivity();
	}

	public OnBackPressedDelegateForHome	onVideosBackPressedDelegate	= null;

	public void initOnPhotosBackPressedDelegate(MultimediaAlbumFragment delegate) {
		onPhotosBackPressedDelegate = delegate;
	}

	public void initOnVideosBackPressedDelegate(MultimediaAlbumFragment delegate) {
		onVideosBackPressedDelegate = delegate;
	}

	@Override
	public boolean onFragmentAction(FanscupFragment fragment, int action) {
		// Returns false for a null fragment without reaching the superclass.
		if (fragment == null) return false;
		boolean consumed = true;
		// Codes 131–138 each build a screen path of package, activity class, fragment class and a
		// TEAM or PLAYER, photos or videos suffix. For example 134 from a MultimediaAlbumFragment
		// gives "<package>/HomeActivity/MultimediaAlbumFragment/TEAM/videos/home". Any other code
		// goes to the superclass, whose result is returned.
		switch (action) {
			case 131:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/TEAM/photos");
				break;
			case 132:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/TEAM/photos/home");
				break;
			case 133:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/TEAM/videos");
				break;
			case 134:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/TEAM/videos/home");
				break;
			case 135:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/PLAYER/photos");
				break;
			case 136:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/PLAYER/photos/home");
				break;
			case 137:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/PLAYER/videos");
				break;
			case 138:
				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName()
					+ "/PLAYER/videos/home");
				break;
			default:
				consumed = super.onFragmentAction(fragment, action);
				break;
		}
		return consumed;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Matches the exact class only, so a subclass of NewsListFragment is never stored here.
		if (fragment.getClass().equals(NewsListFragment.class)) {
			listFragment = (NewsListFragment) fragment;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent newIntent = new Intent(getBaseContext(), TeamNewsActivity.class);
		newIntent.putExtra("pageFanscupId New From Feed", currentTeam.item_id);
		newIntent.putExtra("Num like", position);
		newIntent.putExtra("extra position", position);
		// The collection is handed over through a static field rather than the intent, so it must
		// be set before the activity starts.
		TeamNewsActivity.collectionParameter = listFragment.getCollectionInfo();
		startActivityForResult(newIntent, REQUEST_LOGOUT);
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int entries = fragmentManager.getBackStackEntryCount();
		// Acts only when the back stack becomes fully empty, using the list fragment captured in
		// onAttachFragment.
		if (entries == 0) {
			listFragment.performAction(FanscupFragment.ACTION_SCROLL);
		}
	}

	public View getAdView(){
		return listFragment.adView;
	}

	private class GetNewListener implements Method.OnMethodResponseListener {
		private String userName = null;
		private String shareURL = null;
		/**
		 * Resolved when the listener is built, which needs the enclosing activity's resources.
		 */
		private final String DEFAULT_USER = getString(R.string.user);
		private String pageFanscupId;

		public GetNewListener(String pageFanscupId){
			this.pageFanscupId = pageFanscupId;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
			int code = ResponseParser.getStatusCode(response);

			// Only status 200 with a data object opens the news screen; every other code does
			// nothing more here.
			switch (code) {
				case 200:
					if(data != null){
						try{
							userName = data.getString("news_user_name");
							// A missing key makes getString throw, so in practice the catch block
							// below supplies the defaults of what was not read; these checks only
							// cover a null return.
							if (userName == null) {
								userName = DEFAULT_USER;
							}
							shareURL = data.getString("news_url");
							if (shareURL == null) {
								shareURL = "www.fanscup.com";
							}
						}catch(Exception e){
							if (userName == null) {
								userName = DEFAULT_USER;
							}
							shareURL = "www.fanscup.com";
						}
						Intent newIntent = new Intent(getBaseContext(), NewFromFeedActivity.class);

						newIntent.putExtra("pageFanscupId New From Feed", pageFanscupId);
						newIntent.putExtra("author News From Feed", userName);
						newIntent.putExtra("share link url", shareURL);

						// As with collectionParameter, the payload goes through a static field,
						// set before startActivityForResult.
						NewFromFeedActivity.dataParameter = data;

						startActivityForResult(newIntent, REQUEST_LOGOUT);
					}

				break;
			}
		}
	}

	private void clearBDMCache(){
		bitmapDownloadManager = BitmapDownloadManager.getInstance();
		bitmapDownloadManager.setCacheDir(getCacheDir());
		long deleteBitmapFilesBefore = System.currentTimeMillis() - 432000000L; // files older than 5 days
		bitmapDownloadManager.clearCacheDirFilesModifiedBefore(deleteBitmapFilesBefore, this);
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the back press first, so the tab delegates are asked only while it
		// is closed.
		if (isDrawerOpen()) super.onBackPressed();
		else {
			boolean consumed = false;

			int pagerPhotosPosition = isTeam ? 2 : 1;
			int pagerVideosPosition = isTeam ? 3 : 2;
			if (pager != null) {
				if (pager.getCurrentItem() == pagerPhotosPosition) {
					if (onPhotosBackPressedDelegate != null) {
						consumed = onPhotosBackPressedDelegate.onBackPressedForHomeActivity();
					}
					// Returning only when the delegate consumed the press lets an unhandled press
					// fall through to the default back behaviour below.
					if (consumed) return;
				}else if (pager.getCurrentItem() == pagerVideosPosition) {
					if (onVideosBackPressedDelegate != null) {
						consumed = onVideosBackPressedDelegate.onBackPressedForHomeActivity();
					}
					if (consumed) return;
				}
			}

			super.onBackPressed();
		}
	}

    /**
     * Does nothing for a null team list. A null device token is swapped for a fixed non-empty
     * string and so takes the send path. Only an empty token defers the work by setting
     * pendingNotifications.
     */
    private void sendGoalNotifications(String token, ArrayList<Team> teams){
    	if(teams != null){
    		String finalDeviceToken = session.getDeviceToken();
			if(finalDeviceToken == null){
				finalDeviceToken = "dummyToken";
			}
			if(finalDeviceToken.isEmpty()){
				pendingNotifications = true;
			}else{
				String udidToken = null;
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if(telephonyManager != null){
					udidToken = telephonyManager.getDeviceId();
				}
				// The device id comes from TelephonyManager first, then from
				// Settings.Secure.ANDROID_ID, and then from the same fixed string when both are
				// null.
				if(udidToken == null){
					// get the most possible unique identifier on the device
					String udidAndroidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
					if(udidAndroidId == null){
						udidToken = "dummyToken";
					}else{
						udidToken = udidAndroidId;
					}
				}

				// Each team gets two SetTeamNotification requests that differ only in the final
				// boolean, so three favorite teams start six requests.
				for (int i = 0; i < teams.size(); i++) {
					SetTeamNotification setGoalNotificationTeamConfig = new SetTeamNotification(new SetGoalNotificationTeamListener(),session.getToken(getBaseContext()), finalDeviceToken, udidToken, teams.get(i).item_id, 1, false);
					AsyncTaskHelper.startMyTask(setGoalNotificationTeamConfig);
					SetTeamNotification setNewsNotificationTeamConfig = new SetTeamNotification(new SetGoalNotificationTeamListener(),session.getToken(getBaseContext()), finalDeviceToken, udidToken, teams.get(i).item_id, 1, true);
					AsyncTaskHelper.startMyTask(setNewsNotificationTeamConfig);
				}
			}
    	}
    }

    private BroadcastReceiver mLogout = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Any logout broadcast closes this screen.
    		finish();
    	}
    };

    private BroadcastReceiver deviceTokenReady = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Clearing the flag before resending stops a second broadcast from sending again;
    		// sendGoalNotifications sets it again if the token is still empty.
    		if(pendingNotifications){
    			pendingNotifications = false;
    			sendGoalNotifications(session.getToken(getBaseContext()), session.getUserProfile().favoriteTeams);
    		}
    	}
    };

    private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int code = ResponseParser.getStatusCode(response);

            switch (code) {
                case 200:
                	Log.d("FeedActivity", "Notification config send OK");
                    break;
                // Code 1003 sends the user back to login and then falls through, so the failure is
                // logged as well.
                case 1003:
                	invalidTokenGoToLogin();
                	// falls through to log the failure
                default:
                	Log.d("FeedActivity", "Notification config send failed with ERROR code: " + code);
			}
		}
	}

	private class CheckRascaGanaListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
            int code = ResponseParser.getStatusCode(response);

            switch (code) {
                case 200:
                    if(data != null){
                    	try{
							// A value of 1 records hasRascado, and 0 shows the popup only while
							// showRascaYGanaPopUp is true; any other value does nothing. A missing
							// key throws JSONException, which is ignored.
							int haRascado = data.getInt("ha_rascado");
							if(haRascado == 1){
								hasRascado = true;
							}
							if(haRascado == 0){
								if(showRascaYGanaPopUp){
									showPopUpRascaYGana();
								}
							}
						}catch(JSONException e){
						}
                    }
                    break;
            }
		}

		private void showPopUpRascaYGana() {
			// The response can arrive after the activity started finishing, and a dialog must not
			// be shown on a finishing activity.
			if(!isFinishing()){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK turns the popup off for this run and stores the choice in
						// "PreferencesForDialogs", so it stays off later.
						FanscupActivity.showRascaYGanaPopUp = false;
						SharedPreferences preferencesHelp = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
						preferencesHelp.edit().putBoolean("Show pop up rasca y gana", FanscupActivity.showRascaYGanaPopUp).commit();
					}
				});
				alertDialogBuilder.setTitle(R.string.rasca_y_gana);
				alertDialogBuilder.setMessage(R.string.new_rasca_y_gana_promotion);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	}
}
