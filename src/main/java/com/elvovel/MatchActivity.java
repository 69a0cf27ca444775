/*
 * Shows one match as a fixed scoreboard fragment above a pager of tabs: comments, multimedia,
 * information and events, or only comments for a team chat board. update() requests match data
 * with GetDataMatchFanscup, and DataMatchListener fills the board and passes ids and team names to
 * the tab fragments. When the intent carries no match id, GetMatchFanscup first resolves one
 * through MatchListener. Two refresh loops share the timestamps: a Timer runs UpdateTask every 30
 * seconds, and while the activity is resumed an UpdateContentHandler ticks every 15 seconds and
 * reloads whatever is stale. The updating flag keeps at most one match-data request in flight.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jakewharton.android.viewpagerindicator.TitlePageIndicator;
import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetComments;
import com.elvovel.api.match.GetDataMatchFanscup;
import com.elvovel.api.match.GetMatchFanscup;
import com.elvovel.api.match.InsertComment;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SectionsFragmentPagerAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MatchActivity extends FanscupActivity implements CommentsFragment.CommentsFragmentDelegate {
	
	/**
	 * Filled from intent extras, saved state or server responses. home, away and albumId are
	 * stored as Java null when the server sends the text "null".
	 */
	private String matchId = null, 
		pageFanscupId = null,
		home = null,
		away = null,
		actionBarTitle = null,
		albumId = null;
	
	private MatchBoardFragment boardFragment;
	private MatchPhotosFragment photosFragment;
	private MatchExtraInfoFragment extraInfoFragment;
	private MatchEventsFragment eventsFragment;
	
	/**
	 * Set when update() starts a request and cleared by DataMatchListener. While it is set,
	 * update() refuses to start another request. It is saved with the instance state.
	 */
	private boolean updating = false;
	/**
	 * Time of the last successful match-data response. 0 means never, so the handler's one-minute
	 * check passes on the first tick.
	 */
	private long lastUpdatedTimeMillis = 0;
	/**
	 * When true, the pager has only the comments tab and the board shows the chat text instead of
	 * a score.
	 */
	private boolean isChatTeam;

	/**
	 * Shown in the comments tab title and changed through setTotalComments.
	 */
	private int numComments = 0;
	/**
	 * A value of 3 marks the events fragment as started and finished, and a matchMinute above 0
	 * marks it as started.
	 */
	private int matchStatusId = 0;
	private int matchMinute = 0;
	
	/**
	 * Non-null only between onResume and onPause.
	 */
	private UpdateContentHandler updateContentHandler = null;

	private CommentsFragment commentsFragment;
	private SectionsFragmentPagerAdapter sectionsFragmentPagerAdapter; 
	private ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	
	/**
	 * Created and scheduled in onCreate, cancelled in onDestroy.
	 */
	Timer updateInfoTimer;
	/**
	 * Loads match info.
	 * @param updateFragments When true, also reloads the comments, info and events fragments.
	 */
	public boolean update(boolean updateFragments) {
		// Returns false and does nothing when a request is already pending, no match id is known
		// or the session has no token. true means a request was started, and its response clears
		// the flag and hides the progress indicators.
		if (updating || matchId == null) return false;
		Session session = getSession();
		String token = session.getToken(getBaseContext());
		if (token == null) return false;
		
		if (findViewById(R.id.globalProgressBar) != null) {
			findViewById(R.id.globalProgressBar).setVisibility(View.VISIBLE);
		}
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
		updating = true;

		// The flag travels with the listener, so the response decides whether the comments, info
		// and events tabs also reload.
		DataMatchListener dataMatchListener = new DataMatchListener();
		dataMatchListener.updateFragments = updateFragments;
		GetDataMatchFanscup getDataMatch = new GetDataMatchFanscup(dataMatchListener, token, matchId, pageFanscupId);
		AsyncTaskHelper.startMyTask(getDataMatch);
		
		return true;
	}
	
	/**
	 * Timer runs this on its own thread, so it posts to the UI thread before update() touches
	 * views and fields.
	 */
	private class UpdateTask extends TimerTask {

		@Override
		public void run() {
			MatchActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// No refresh is started while the static stopGoingToReLogin flag is set.
					if (!FanscupActivity.stopGoingToReLogin) {
						MatchActivity.this.update(true);
					}
				}

			});
		}
	}
	
	/**
	 * Returns false if a loop is already running. The handler's constructor posts the first tick
	 * at once.
	 */
	public boolean startUpdatingContent() {
		if (updateContentHandler != null) return false;
		updateContentHandler = new UpdateContentHandler();
		return true;
	}

	/**
	 * The loop is not removed from the queue: the pending delayed message still arrives, but
	 * handleMessage sees cancelled and does not reschedule, so the loop ends. Dropping the
	 * reference lets onResume start a new loop.
	 */
	public boolean stopUpdatingContent() {
		if (updateContentHandler == null) return false;
		updateContentHandler.cancelled = true;
		updateContentHandler = null;
		return true;
	}
	
	// CommentsFragmentDelegate methods

	@Override
	public void onInsertComment() {
	}
	
	/**
	 * Lets the shared comments fragment use the match-specific comment calls.
	 */
	@Override
	public GetCommentsFanscup createGetCommentsMethod(
			Method.OnMethodResponseListener onMethodResponseListener,
			String token, String itemId, String pageFanscupId, int lastContentId) {
		return new GetComments(onMethodResponseListener, token, itemId, pageFanscupId, lastContentId);
	}

	@Override
	public InsertComment createInsertCommentMethod(
			Method.OnMethodResponseListener onMethodResponseListener,
			String token, String postId, String pageFanscupId, String text) {
		return new InsertComment(onMethodResponseListener, token, postId, pageFanscupId, text);
	}

	@Override
	public void onCommentClick(JSONObject data) {
		// The sub-comment screen receives its input through static fields set before launch, with
		// mode 1. Request code 1 is matched in onActivityResult.
		if (matchId == null) return;
		if (data == null) return; 
		Intent intent = new Intent(this, SubCommentsActivity.class);
		SubCommentsActivity.modeParameter = 1;
		SubCommentsActivity.itemIdParameter = matchId;
		SubCommentsActivity.pageFanscupIdParameter = pageFanscupId;
		SubCommentsActivity.commentParameter = data;
		startActivityForResult(intent, 1);
	}
	
	// Options menu stuff
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.update_options, menu);
		menu.add(Menu.NONE, R.id.results, Menu.NONE, R.string.results);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.update) {
			update(true);
		} else if (id == R.id.results) {
			// Calendar, table and latest results of the current team's competition.
			startActivityForResult(new Intent(this, ResultsActivity.class), REQUEST_LOGOUT);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Result code 1 from the sub-comment screen reloads the comment list.
			if (resultCode == 1) {
				if (commentsFragment != null) {
					commentsFragment.update();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.match, true);
		
        // Intent extras take precedence. Saved state is only read when the intent has no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
    		matchId = extras.getString("matchId");
    		pageFanscupId = extras.getString("pageId");
    		isChatTeam = extras.getBoolean("is real chat board team");
    		if (isChatTeam) {
    			actionBarTitle = extras.getString("action bar title");
    			getSupportActionBar().setTitle(actionBarTitle);
    		}
        } else {
            if (savedInstanceState != null) {
            	matchId = savedInstanceState.getString("matchId");
        		pageFanscupId = savedInstanceState.getString("pageFanscupId");
        		home = savedInstanceState.getString("home");
        		away = savedInstanceState.getString("away");
        		albumId = savedInstanceState.getString("albumId");
        		updating = savedInstanceState.getBoolean("updating", false);
        		lastUpdatedTimeMillis = savedInstanceState.getLong("lastUpdatedTimeMillis", 0);
        		isChatTeam = savedInstanceState.getBoolean("isChatTeam", false);
        		if (isChatTeam) {
        			actionBarTitle = savedInstanceState.getString("action bar title");
        			getSupportActionBar().setTitle(actionBarTitle);
        		}
            }
        }
		
		Session session = getSession();
		String token = session.getToken(getBaseContext());
		// Without a token the activity closes before any fragment is added or a timer is started.
		if (token == null) {
			finish();
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		// A board restored with the activity is used as it is; a new one is added only when none is.
		boardFragment = (MatchBoardFragment) fm.findFragmentById(R.id.fragment_container);
		if (boardFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			boardFragment = new MatchBoardFragment();
			ft.add(R.id.fragment_container, boardFragment);
			// A retained board keeps its stored names, result and shield URLs across configuration
			// changes.
			boardFragment.setRetainInstance(true);
			ft.commit();
		}
		
        titlePageIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        viewPager = (ViewPager)findViewById(R.id.pager);

		MatchFragmentProvider fragmentProvider = new MatchFragmentProvider();
        titlePageIndicator.setOnPageChangeListener(fragmentProvider);
        sectionsFragmentPagerAdapter = new SectionsFragmentPagerAdapter(getSupportFragmentManager(), fragmentProvider);
        viewPager.setAdapter(sectionsFragmentPagerAdapter);
        titlePageIndicator.setViewPager(viewPager);
        // Called by hand so the first tab is also tracked, because the listener only reports later
        // page changes.
        fragmentProvider.onPageSelected(0);
        
        // There are three start paths. A fresh intent with an id does a full load. Restored state
        // with a request marked in flight clears the flag, since update() would otherwise refuse,
        // and fetches match data only. With no id, the current match is looked up first.
        if (matchId != null) {
    	    if (extras != null) {
    	    	update(true);
    	    } else {
    	    	if (updating) {
    	    		updating = false;
    	    		update(false);
    	    	}
    	    }
        } else {
    		if (findViewById(R.id.globalProgressBar) != null) {
    			findViewById(R.id.globalProgressBar).setVisibility(View.VISIBLE);
    		}
    		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
    		GetMatchFanscup getMatch = new GetMatchFanscup(new MatchListener(), token);
    		AsyncTaskHelper.startMyTask(getMatch);
        }
        
        updateInfoTimer = new Timer();
        // 5 * 6 * 1000 = 30000 ms, with the first run immediate. That first run meets the
        // update(true) above, which already set updating, so it returns false.
        updateInfoTimer.scheduleAtFixedRate(new UpdateTask(), 0, 5 * 6 * 1000);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// The 15-second refresh loop runs only while the activity is in the foreground.
		startUpdatingContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopUpdatingContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateInfoTimer != null) updateInfoTimer.cancel();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The pager takes back the tabs retained over a recreation without calling getFragment,
		// so the refresh code is pointed at them here.
		if (fragment instanceof CommentsFragment) commentsFragment = (CommentsFragment) fragment;
		else if (fragment instanceof MatchPhotosFragment) photosFragment = (MatchPhotosFragment) fragment;
		else if (fragment instanceof MatchExtraInfoFragment) extraInfoFragment = (MatchExtraInfoFragment) fragment;
		else if (fragment instanceof MatchEventsFragment) eventsFragment = (MatchEventsFragment) fragment;
	}

	private class MatchFragmentProvider implements ViewPager.OnPageChangeListener,
			FragmentProvider {

		@Override
		public int getCount() {
			// Also bounds the positions passed to getTitle and getFragment.
			return isChatTeam ? 1 : 4;
		}

		@Override
		public String getTitle(int position) {
			// The comments title is uppercased and followed by the count, so 12 comments show as
			// "(12)".
			if (position == 0)
				return getString(R.string.comments).toUpperCase() + " ("
						+ Integer.toString(numComments) + ")";
			if (position == 1 && !isChatTeam)
				return getString(R.string.multimedia).toUpperCase();
			if (position == 2 && !isChatTeam)
				return getString(R.string.information).toUpperCase();
			if (position == 3 && !isChatTeam)
				return getString(R.string.events).toUpperCase();
			return "";
		}

		@Override
		public Fragment getFragment(int position) {
			// Each call builds a new fragment and overwrites the matching field, so the refresh
			// code always targets the latest instance. Fragments created before match data arrives
			// get null ids, and the listeners push real values later. Positions that match no tab
			// return null.
			FanscupFragment fragment = null;
			if (position == 0) {
				commentsFragment = new CommentsFragment();
				commentsFragment.setRetainInstance(true);
				fragment = commentsFragment;
			} else if (position == 1 && !isChatTeam) {
				photosFragment = new MatchPhotosFragment();
				photosFragment.setRetainInstance(true);
				photosFragment.update(albumId, pageFanscupId);
				fragment = photosFragment;
			} else if (position == 2 && !isChatTeam) {
				extraInfoFragment = new MatchExtraInfoFragment();
				extraInfoFragment.setRetainInstance(true);
				extraInfoFragment.update(matchId, home, away);
				fragment = extraInfoFragment;
			} else if (position == 3 && !isChatTeam) {
				eventsFragment = new MatchEventsFragment();
				eventsFragment.setRetainInstance(true);
				// Applies the same started and finished rules as DataMatchListener, so a tab
				// created after the response still shows the right state.
				if (matchMinute > 0) eventsFragment.setMatchStarted(true);
				if (matchStatusId == 3) {
					eventsFragment.setMatchStarted(true);
					eventsFragment.setMatchFinished(true);
				}
				eventsFragment.update(matchId);
				fragment = eventsFragment;
			}
			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
	    	Session session = getSession();
	    	String siteId = session.getCurrentSiteId();
	        if (siteId != null) {
		    	// Builds a screen name such as package/MatchActivity/CommentsFragment. Nothing is
		    	// tracked when the session has no current site id.
		    	String pageName = getPackageName()+ "/" + MatchActivity.class.getSimpleName() + "/" ;
		    	if (position == 0) {
		    		pageName += CommentsFragment.class.getSimpleName();
		    	} else if (position == 1  && !isChatTeam) {
		    		pageName += MatchPhotosFragment.class.getSimpleName();
		    	} else if (position == 2  && !isChatTeam) {
		    		pageName += MatchExtraInfoFragment.class.getSimpleName();
		    	} else if (position == 3  && !isChatTeam) {
		    		pageName += MatchEventsFragment.class.getSimpleName();
		    	}
		    	trackActivityAsGoogleAnalyticsScreen(pageName);
	        }
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	protected void setTotalComments(int number) {
		// Negative counts are ignored. Notifying the adapter and invalidating the indicator
		// redraws the comments title with the new count.
		if (number < 0) return;
		numComments = number;
		if (sectionsFragmentPagerAdapter != null) sectionsFragmentPagerAdapter.notifyDataSetChanged();
		if (titlePageIndicator != null) titlePageIndicator.invalidate();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These values are read back in onCreate only when the relaunch intent has no extras.
        super.onSaveInstanceState(outState);
		outState.putString("matchId", matchId);
        outState.putString("pageFanscupId", pageFanscupId);
        outState.putString("home", home);
        outState.putString("away", away);
        outState.putString("albumId", albumId);
        outState.putBoolean("updating", updating);
        outState.putLong("lastUpdatedTimeMillis", lastUpdatedTimeMillis);
        outState.putBoolean("isChatTeam", isChatTeam);
        if (isChatTeam) outState.putString("action bar title", actionBarTitle);
    }
	
	/**
	 * Created from onResume on the UI thread, so every tick runs there and can touch views and
	 * fields directly.
	 */
	private class UpdateContentHandler extends Handler {
		
		public boolean cancelled;
		
		public UpdateContentHandler() {
			cancelled = false;
			sendEmptyMessage(0);
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	    	// The next tick is queued before any work, so the loop keeps running whatever the
	    	// checks below do.
	    	if (cancelled) return;
	    	// Next update in 15 seconds
	    	sendEmptyMessageDelayed(0, 15000);
	        // Update info every minute
	    	long now = System.currentTimeMillis();
	        // Each part has its own staleness limit: match data and comments 60 s, events 2 min,
	        // photos 5 min, info 10 min. With 15-second ticks, a reload starts within 15 s after
	        // its limit passes. update(false) returns false while a request is pending, so ticks
	        // do not stack requests.
	        if (lastUpdatedTimeMillis < now - 60000)  {
	        	update(false);
	        }
			// Update comments after 1 minute of being inactive.
	        if (commentsFragment != null 
	        		&& commentsFragment.getLastUpdatedTimeMillis() < now - 60000) {
	    		commentsFragment.update(matchId, pageFanscupId);
	        }
	        // 600000 ms is ten minutes.
	        if (extraInfoFragment != null  
	        		&& extraInfoFragment.getLastUpdatedTimeMillis() < now - 600000) {
	        	extraInfoFragment.update(matchId, home, away);
	        }
	        // 120000 ms is two minutes.
	        if (eventsFragment != null 
	        		&& eventsFragment.getLastUpdatedTimeMillis() < now - 120000) {
	        	eventsFragment.update(matchId);
	        }
	        // Update photos after 5 minutes of being inactive.
	        if (photosFragment != null 
	        		&& photosFragment.getLastUpdatedTimeMillis() < now - 300000) {
	        	photosFragment.update(albumId, pageFanscupId);
	        }
	    }
	}
	        
	/**
	 * Receives GetDataMatchFanscup responses for update() and from the timer and handler loops.
	 */
	private class DataMatchListener implements Method.OnMethodResponseListener {

		boolean updateFragments = false;
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A response that arrives while the activity is finishing is dropped without touching
			// views or the updating flag.
			if (isFinishing()) return;
			updating = false;
			if (findViewById(R.id.globalProgressBar) != null) {
				findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
			}
			setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        	// Status 1003 sends the user to login instead of reading data.
        	if (ResponseParser.getStatusCode(response) == 1003) {
        		invalidTokenGoToLogin();
        	} else {
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(MatchActivity.this, response);
                // On null data, updating is already cleared and nothing else changes, so the next
                // tick can retry.
                if (data != null) {
                	lastUpdatedTimeMillis = System.currentTimeMillis();
            		home = data.optString("team_home");
            		if (home.equals("null")) home = null;
        			boardFragment.setHome(home);
        			// The default "0" covers a missing key, and the check below covers a JSON
        			// null. For example, result_home 2 with result_away null gives "2 - 0".
        			String resultHome = data.optString("result_home", "0");
        			if (resultHome.equals("null")) resultHome = "0";
        			String resultAway = data.optString("result_away", "0");
        			if (resultAway.equals("null")) resultAway = "0";
        			String result;
        			if (isChatTeam) {
        				result = getString(R.string.chat);
        			} else {
        				result = resultHome + " - " + resultAway;
        			}
        			boardFragment.setResult(result);
        			away = data.optString("team_away");
        			if (away.equals("null")) away = null;
        			boardFragment.setAway(away);
        			boardFragment.setHomeShieldURL(data.optString("shield_home"));
        			boardFragment.setAwayShieldURL(data.optString("shield_away"));

        			// Update photos
        			albumId = data.optString("album_id_photos");
        			// Photos load here only when the tab exists and has never loaded, that is a
        			// timestamp of 0. After that, the handler's 5-minute rule takes over.
        			if (!albumId.equals("null")) {
		    			if (photosFragment != null
		    					&& photosFragment.getLastUpdatedTimeMillis() == 0) {
		    				photosFragment.update(albumId, pageFanscupId);
		    			}
        			} else {
        				albumId = null;
        			}

        			// optInt yields 0 when the key is absent, which matches no status check.
        			matchStatusId = data.optInt("match_status_id");
        			matchMinute = data.optInt("minut", 0);
        			if (eventsFragment != null) {
	        			// The flags are only ever set to true here, never cleared.
	        			if (matchMinute > 0) eventsFragment.setMatchStarted(true);
	        			if (matchStatusId == 3) {
		        			eventsFragment.setMatchStarted(true);
		        			eventsFragment.setMatchFinished(true);
	        			}
        			}

        			// Only update(true) reloads the tabs. update(false) refreshes just the board
        			// and the match state.
        			if (updateFragments) {
	        			if (commentsFragment != null) {
	        				commentsFragment.update(matchId, pageFanscupId);
	        			}
	        			if (extraInfoFragment != null) {
	        				extraInfoFragment.update(matchId, home, away);
	        			}
	        			if (eventsFragment != null) {
	        				eventsFragment.update(matchId);
	        			}
        			}
                }
        	}
	    }
	}
	
	/**
	 * Used only when the activity starts without a match id, to find the current match.
	 */
	private class MatchListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (isFinishing()) return;
        	if (ResponseParser.getStatusCode(response) == 1003) {
        		invalidTokenGoToLogin();
        	} else {
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(MatchActivity.this, response);
                if (data != null) {
            		matchId = data.optString("match_id");
            		// When the server has no match, a toast is shown and no fragment is loaded.
            		if (matchId.equals("null")) {
            			matchId = null;
            			Toast.makeText(MatchActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
            		} else {
                		home = data.optString("team_home");
                		if (home.equals("null")) home = null;
            			boardFragment.setHome(home);
            			String resultHome = data.optString("result_home", "0");
            			if (resultHome.equals("null")) resultHome = "0";
            			String resultAway = data.optString("result_away", "0");
            			if (resultAway.equals("null")) resultAway = "0";
            			String result;
            			if (isChatTeam) {
            				result = getString(R.string.chat);
            			} else {
            				result = resultHome + " - " + resultAway;
            			}
            			boardFragment.setResult(result);
            			away = data.optString("team_away");
            			if (away.equals("null")) away = null;
            			boardFragment.setAway(away);

            			matchStatusId = data.optInt("match_status_id");
            			
            			boardFragment.setHomeShieldURL(data.optString("shield_home"));
            			boardFragment.setAwayShieldURL(data.optString("shield_away"));
            			
            			// This response does not carry the album id or minute, so update(false)
            			// fetches the full match data. The tabs that exist are reloaded directly
            			// with the new id.
            			update(false);
            			if (commentsFragment != null) {
            				commentsFragment.update(matchId, pageFanscupId);
            			}
            			if (extraInfoFragment != null) {
            				extraInfoFragment.update(matchId, home, away);
            			}
            			if (eventsFragment != null) {
            				eventsFragment.update(matchId);
            			}
            		}
                }
        	}
	    }
	}
}
