/*
 * Shows a paged, scrolling feed of posts for a team, a player or a user profile, with banner ads
 * placed among the posts and, for teams, a swipeable strip of followed matches above the list.
 * loadFeedPage sends one request at a time, passing last_date as the cursor, and each answer goes
 * to ListListener. ListListener turns the answer into sorted feed items, ad slots and an optional
 * edit-text entry through getFeedJSONArray and appends them to feedItems, the list the FeedAdapter
 * shows. Reaching the end of the list asks for the next page until a response comes without a
 * cursor. restartFeed clears all paging and ad state so the next answer builds a new adapter from
 * scratch.
 */
package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.GetSiteFeed;
import com.elvovel.api.player.GetPlayerFeed;
import com.elvovel.api.profile.GetMatchesFollows;
import com.elvovel.api.profile.GetUserFeed;
import com.elvovel.model.FeedItem;
import com.elvovel.model.Match;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.FeedAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamFeedFragment extends FanscupFragment {

    /**
     * Row layout handed to every FeedAdapter this fragment creates.
     */
    private static final int feedLayout = R.layout.feed_item;
    /**
     * Spinner row shown under the list while a further page loads; it is added and removed as
     * scrolling reaches the end.
     */
    private View listFooterView;

    private ProgressBar progressBar;
    private TextView emptyView;
    private FeedAdapter feedAdapter;
    /**
     * The ad view currently handed to the adapter, whichever network made it; null means the next
     * page that asks for ads creates one.
     */
    private View adView;
    private AdView adMobView;
    private SASBannerView adGageRoba;
    private RevMobBanner revMobRoba;
    /**
     * True from the moment a request is sent until its answer arrives, so loadFeedPage never runs
     * two requests at once.
     */
    private boolean updating = false;

    private CollectionInfo collectionInfo = new CollectionInfo();
    /**
     * Shared with the FeedAdapter, which is built on this same list, so items appended here show
     * once notifyDataSetChanged is called.
     */
    private ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

    /**
     * Exactly one of these two is set in onCreate; loadFeedPage picks the request by which one is
     * non-null.
     */
    public String showTeamFeed = null;
    public String showPlayerFeed = null;

    private ListView listView;
    /**
     * Paging cursor taken from the "last" field of each answer; null means the next request is for
     * the first page.
     */
    private String last_date = null;
    /**
     * Set once an answer arrives with an empty, "null" or "false" cursor; stops further loads on
     * scrolling.
     */
    private boolean lastPage = false;
    private boolean ownFeed = false;

    private boolean isTeam;
    private ViewPager matchesViewPager;
    private LinearLayout linearLayout_main;
    private LinearLayout linearLayout_matches;

    private int repeat = 0;
    /**
     * Counts posts across all pages since the last restart, starting at 1, to decide where ad
     * slots go.
     */
    private int stepsForFeedAds = 1;
    private MatchesPagerAdapter pagerAdapter;

    /**
     * A player id is stored only for player feeds; a team feed takes its id from the session's
     * current team in onCreate instead.
     */
    public static TeamFeedFragment newInstance(boolean isTeam, String siteId) {
        Bundle args = new Bundle();
        args.putBoolean("ARG_IS_TEAM", isTeam);
        if (!isTeam) {
            args.putString("ARG_PLAYER_ID", siteId);
        }

        TeamFeedFragment teamFeedFragment = new TeamFeedFragment();
        teamFeedFragment.setArguments(args);
        return teamFeedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTeam = getArguments().getBoolean("ARG_IS_TEAM");
        if (isTeam) {
            showTeamFeed = Session.getInstance().getCurrentTeam().item_id;
        } else {
            showPlayerFeed = getArguments().getString("ARG_PLAYER_ID");
        }
        // Registered here, once per instance, to match the unregistering in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateLike, new IntentFilter("event-user-likes-or-dislikes-element"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateComments, new IntentFilter("event-avatar-changed"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The footer is inflated without a parent so it can be attached to and detached from the
        // ListView later.
        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        listFooterView = inflater.inflate(R.layout.list_footer_progress, null);

        linearLayout_main = (LinearLayout) view.findViewById(R.id.linearmain_matches);
        linearLayout_matches = (LinearLayout) view.findViewById(R.id.linear_viewpager_matches);
        matchesViewPager = (ViewPager) view.findViewById(R.id.viewpager_matches);
        // The matches strip is taken out of the layout and given list layout params because it is
        // later added as the ListView's header, and a ListView needs AbsListView.LayoutParams on
        // its rows.
        linearLayout_main.removeView(linearLayout_matches);
        linearLayout_matches.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        emptyView = (TextView) view.findViewById(R.id.reload_feed);
        Typeface fansIcon = Typeface.createFromAsset(view.getContext().getAssets(),
                "fonts/fansicon.ttf");
        emptyView.setTypeface(fansIcon);
        // A glyph from the icon font, used as a tap-to-reload button shown when the feed is empty.
        emptyView.setText("\ue81a");

        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartFeed();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested here rather than in onCreateView so the activity, which
        // loadFeedPage and ListListener look up, is ready.
        restartFeed();
        updateFollowedMatches();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!FanscupActivity.thisAppIsAdFree() && adMobView != null) {
            adMobView.resume();
        }
        // The adapter is refreshed on return so changes made elsewhere show; an adapter that still
        // holds no rows asks for a page again.
        if(feedAdapter!= null){
            feedAdapter.notifyDataSetChanged();
            if(feedAdapter.getCount()==0){ //If no items on the feed
                loadFeedPage();
            }
        }
        updateFollowedMatches();
    }

    /**
     * Builds one ad view for the feed from whichever network is chosen app-wide, falling back to
     * AdMob for any other value; nothing happens when the app is ad-free or the activity is gone.
     */
    public void initFeedRoba() {
        FanscupActivity activity = (FanscupActivity) getActivity();

        if (activity != null && !activity.isFinishing()) {
            if (!FanscupActivity.thisAppIsAdFree()) {
                if (FanscupActivity.robaServer == FanscupActivity.AdServer.ADMOB) {
                    initAdMobRoba(activity);
                } else if (FanscupActivity.robaServer == FanscupActivity.AdServer.REVMOB) {
                    initRevMobRoba(activity);
                } else if (FanscupActivity.robaServer == FanscupActivity.AdServer.ADGAGE) {
                    initAdGageRoba(activity);
                } else if (FanscupActivity.robaServer == FanscupActivity.AdServer.DFP) {
                    initDFPRoba(activity);
                } else {    // Default
                    initAdMobRoba(activity);
                }
            }
        }
    }

    /**
     * Same as initAdMobRoba except for the ad unit id; any earlier AdMob view is destroyed first
     * so only one stays alive.
     */
    private void initDFPRoba(Activity activity) {
        if (adMobView != null) { //AdMob
            adMobView.destroy();
        }
        adMobView = new AdView(activity);
        adMobView.setAdUnitId(FanscupActivity.ROBA_DFP_ID);
        adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        Bundle bundle = new Bundle();
        bundle.putString(FanscupActivity.CUSTOM_TARGETING_TEAM_KEY, FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
        AdMobExtras extras = new AdMobExtras(bundle);

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();

        adMobView.setAdListener(new FeedAdsDelegate());
        adMobView.loadAd(adRequest);
        adView = adMobView;
    }

    /**
     * The AdGage banner is created once and reused; its size is 300 by 250 dp turned into pixels
     * for this screen, the same size as the medium rectangle used by AdMob.
     */
    private void initAdGageRoba(FanscupActivity activity) {
        if (adGageRoba == null)
            adGageRoba = new SASBannerView(activity.getBaseContext());

        int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

        adGageRoba.setLayoutParams(new ViewGroup.LayoutParams(dpWidth, dpHeight));
        activity.setLocationListener(adGageRoba);
        adGageRoba.loadAd(
                FanscupActivity.ADGAGE_ROBA_SITE_ID,
                FanscupActivity.ADGAGE_ROBA_PAGE_ID,
                FanscupActivity.ADGAGE_ROBA_FORMAT_ID,
                true, "",
                new SASAdView.AdResponseHandler() {
                    public void adLoadingCompleted(SASAdElement adElement) {
                        Log.i("[AdGageRoba]", "adLoadingCompleted");
                    }

                    public void adLoadingFailed(Exception e) {
                        Log.i("[AdGageRoba]", "adLoadingFailed");
                    }
                });

        adView = adGageRoba;
    }

    /**
     * The RevMob banner is created only the first time; later calls hand the same banner to adView
     * again.
     */
    private void initRevMobRoba(Activity activity) {
        if (revMobRoba == null)
            revMobRoba = FanscupActivity.revmob.createBanner(activity, FanscupActivity.ROBA_REVMOB_ID, new RevMobRobaAdsDelegate());

        adView = revMobRoba;
    }

    private void initAdMobRoba(Activity activity) {
        if (adMobView != null) { //AdMob
            adMobView.destroy();
        }
        adMobView = new AdView(activity);
        adMobView.setAdUnitId(FanscupActivity.ROBA_MEDIATION_ID);
        adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        Bundle bundle = new Bundle();
        bundle.putString(FanscupActivity.CUSTOM_TARGETING_TEAM_KEY, FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
        AdMobExtras extras = new AdMobExtras(bundle);

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();

        adMobView.setAdListener(new FeedAdsDelegate());
        adMobView.loadAd(adRequest);

        adView = adMobView;
    }

    /**
     * For player feeds the match strip is hidden; for team feeds the user's followed matches for
     * showTeamFeed are fetched and, if there is at least one, shown in the pager.
     */
    private void updateFollowedMatches() {
        if (!isTeam) {
            matchesViewPager.setVisibility(View.GONE);
        } else {
            //Get Followed Matches from user
            final FanscupActivity activity = (FanscupActivity) getActivity();

            if (activity != null && !activity.isFinishing()) {
                // A missing or placeholder token sends the user to the login wizard.
                String token = Session.getInstance().getToken(activity.getBaseContext());

                if (token == null || token.equalsIgnoreCase("dummyToken")) {
                    activity.logoutShowWizard();
                }

                GetMatchesFollows matches =
                        new GetMatchesFollows(
                                new Method.OnMethodResponseListener() {
                                    public void onMethodResponse(Method method, JSONObject response) {
                                        // The answer can arrive after the activity has started
                                        // finishing, in which case it is dropped.
                                        if (!activity.isFinishing()) {
                                            int statusCode = ResponseParser.getStatusCode(response);
                                            if (statusCode == 200) {
                                                JSONObject data = ResponseParser
                                                        .getJSONObjectDataOrToastError(activity.getBaseContext(), response);
                                                if (data != null) {
                                                    JSONArray partidos = data.optJSONArray("partidos");
                                                    ArrayList<Match> matchesFollowed = Match.matches(partidos);

                                                    // With no followed matches the pager keeps its
                                                    // previous adapter and visibility.
                                                    if (matchesFollowed.size() > 0) {
                                                        try {
                                                            //Init Pager Adapter
                                                            pagerAdapter = new MatchesPagerAdapter(getFragmentManager(), matchesFollowed);
                                                            //Init View Pager
                                                            matchesViewPager.setAdapter(pagerAdapter);
                                                        } catch (Exception e) {
                                                            // If building or attaching the adapter throws, the
                                                            // pager is left as it was and not made visible.
                                                            return;
                                                        }
                                                        matchesViewPager.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            } else if ((statusCode == 1003)) {
                                                //token not valid
                                                activity.invalidTokenGoToLogin();
                                            }
                                        }
                                    }
                                },
                                token, showTeamFeed);
                AsyncTaskHelper.startMyTask(matches);
            }
        }
    }

    /**
     * Called by the like broadcast; does nothing before the first page has built an adapter.
     */
    public void updateLikeState(int position, boolean likeIt) {
        if (feedAdapter != null) {
            feedAdapter.updateLike(position, likeIt);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!FanscupActivity.thisAppIsAdFree() && adMobView != null) {
            adMobView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only AdMob and AdGage views are released here; the broadcast receivers are unregistered
        // whether or not ads are shown.
        if (!FanscupActivity.thisAppIsAdFree()) {
            if (adMobView != null) {
                adMobView.destroy();
            }
            if (adGageRoba != null) {
                adGageRoba.onDestroy();
            }
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateLike);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateComments);
    }

    //Receive likes
    private BroadcastReceiver updateLike = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put both extras in the intent, since getExtras is read without a
            // null check.
            int pos = intent.getExtras().getInt("Num like");
            boolean likeIt = intent.getExtras().getBoolean("Like It");

            updateLikeState(pos, likeIt);
        }
    };

    //Receive comments updates
    private BroadcastReceiver updateComments = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartFeed();
        }
    };

    /**
     * Resets paging, the ad counter and the adapter, then asks for the first page and refreshes
     * the match strip; the old adapter stays on the ListView until ListListener sets a new one.
     */
    public void restartFeed() {
        stepsForFeedAds = 1;

        if (feedItems != null) {
            // feedItems is cleared in place rather than replaced because the old adapter was built
            // on this same list.
            feedItems.clear();
        }

        feedAdapter = null;
        last_date = null;
        lastPage = false;

        // The ad views are destroyed and nulled here, adView with them, so the next feed page that
        // asks for ads creates a new one.
        adView = null;
        if (adMobView != null) { //AdMob
            adMobView.destroy();
            adMobView = null;
        }
        if (adGageRoba != null) { //AdGage
            adGageRoba.onDestroy();
            adGageRoba = null;
        }

        // The footer is removed so the list does not show a loading row while the first page is in
        // flight.
        if (listView != null && listFooterView != null) {
            listView.removeFooterView(listFooterView);
        }
        loadFeedPage();
        updateFollowedMatches();
    }

    /**
     * Handles every feed answer: it clears the updating flag, stops on invalid tokens, reads the
     * next cursor, decides on ads, builds items and, on the first page with content, creates the
     * adapter and wires it to the ListView.
     */
    private class ListListener implements Method.OnMethodResponseListener {
        public void onMethodResponse(Method method, JSONObject response) {
            // Cleared first so that any of the early returns below still let the next load run.
            updating = false;

            Context context = getActivity();
            if (context == null) {
                return;
            }

            if (ResponseParser.getStatusCode(response) == 1003) {
                FanscupActivity activity = (FanscupActivity) context;
                activity.invalidTokenGoToLogin();
                return;
            } else {
                // On a first-page answer the spinner gives way to the empty view; once rows exist,
                // the ListView hides the empty view itself.
                if (last_date == null || last_date.equalsIgnoreCase("null")) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else if (lastPage) //Add nothing
                {
                    return;
                }
            }

            JSONObject data =
                    ResponseParser.getJSONObjectDataOrToastError(context, response);
            if (data == null) {
                return;
            }

            JSONObject feedJSON = data.optJSONObject("feed");
            if (feedJSON == null) {
                return;
            }

            // optString gives an empty string when "last" is missing, which below counts as no
            // further pages.
            last_date = feedJSON.optString("last");

            //Ads in feed
            int stepFeed = 0;
            try { //Get step for feed ads
                // optInt gives 0 when the field is missing or not a number, which means no ads in
                // this page.
                stepFeed = feedJSON.optInt("step_feed_api");
            } catch (Exception e) {
            }
            if (stepFeed > 0) { //Show ads in Feed
                //If no ad view initialized create one
                if (adView == null) {
                    initFeedRoba();
                }
            }

            //Get feed string from JSON Object
            String feedContent = null;
            try {
                // "feed" is a JSON object, so getString returns its text form; an object with no
                // keys reads as "{}".
                feedContent = feedJSON.getString("feed");
            } catch (JSONException ex) {
                Log.d("FeedListFragment", "Problems getting feed content");
                return;
            }

            //Empty page but more pages available: load the next one
            if ((feedContent == null || feedContent.equalsIgnoreCase("null") || feedContent.equalsIgnoreCase("") || feedContent.equalsIgnoreCase("{}"))
                    && (last_date != null && !last_date.equalsIgnoreCase("null") && !last_date.equalsIgnoreCase("") && !last_date.equalsIgnoreCase("false"))) {
                loadFeedPage();
                return;
            }

            JSONArray feedJSONArray = getFeedJSONArray(feedJSON, stepFeed);
            // A response without a cursor marks lastPage, and its items are appended all the same.
            lastPage = last_date == null || last_date.equalsIgnoreCase("null") || last_date.equalsIgnoreCase("") || last_date.equalsIgnoreCase("false");
            if (!lastPage || feedJSONArray != null) {
                if (feedJSONArray != null) {
                    ArrayList<FeedItem> auxFeedList = FeedItem.feedItems(feedJSONArray);

                    int collectionLength = auxFeedList.size();
                    for (int i = 0; i < collectionLength; i++) {
                        feedItems.add(auxFeedList.get(i));
                    }

                    //If the adapter has nothing load more feed
                    if (feedItems.size() == 0) {
                        loadFeedPage();
                        return;
                    }

                    // The adapter is built only once after each restart; later pages just append
                    // to feedItems and notify it.
                    if (feedAdapter == null && listFooterView != null) {
                        listView = (ListView) getActivity().findViewById(R.id.feed_list);

                        if (listFooterView != null && listView != null) {
                            // The footer is added before setAdapter because older platform
                            // versions only accept footers added before an adapter is set; it is
                            // removed again right after so the spinner appears only when the end
                            // of the list is reached.
                            listView.addFooterView(listFooterView, null, /* isSelectable */ false);

                            // The match strip is added as a header only once, so restarts do not
                            // stack copies of it.
                            if (listView.getHeaderViewsCount() == 0)
                                listView.addHeaderView(linearLayout_matches);

                            // The ad view is fixed at this point, so one created later in the same
                            // session is not seen by this adapter.
                            feedAdapter = new FeedAdapter(getActivity(), TeamFeedFragment.feedLayout, feedItems, adView);

                            listView.setEmptyView(emptyView);
                            listView.setAdapter(feedAdapter);
                            listView.removeFooterView(listFooterView);

                            listView.setFooterDividersEnabled(false);

                            if (getView() == null) {
                                return;
                            }
                            progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                            // A further load may already be in flight by now, for example the one
                            // started by an empty-page answer, so its spinner is shown.
                            if (updating) {
                                progressBar.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }

                            feedAdapter.setOnAdapterBoundsListener(feedAdapterBoundsListener);
                        }

                    }
                }
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
            } else {
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Drives paging by scroll: each time the adapter reaches its last row, another page is loaded
     * unless the last page has arrived.
     */
    private OnAdapterBoundsListener feedAdapterBoundsListener =
            new OnAdapterBoundsListener() {

                public void onFirstItemView(BaseAdapter adapter) {
                }

                public void onLastItemView(BaseAdapter adapter) {
                    if (lastPage) {
                        if (listView != null) {
                            listView.removeFooterView(listFooterView);
                        }
                    } else {
                        // The footer is put back only if it is not already there, since
                        // onLastItemView can fire repeatedly while a load is running.
                        if (!lastPage && listView != null && listView.getFooterViewsCount() == 0) {
                            //Re-add progress bar when scroll down
                            listView.addFooterView(listFooterView);
                        }
                        // Repeated calls while a request runs are dropped by the updating check in
                        // loadFeedPage.
                        loadFeedPage();
                    }
                }

            };

    /**
     * Listener given to the AdMob and DFP views; it only logs each ad event.
     */
    private class FeedAdsDelegate extends AdListener {
        // A tag for log entries
        private final String LOG_TAG = "FeedAds roba";

        public FeedAdsDelegate() {
            super();
        }


        @Override
        public void onAdLoaded() {
            Log.d(LOG_TAG, "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + errorCode);
        }

        @Override
        public void onAdOpened() {
            Log.d(LOG_TAG, "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d(LOG_TAG, "onAdClosed");
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(LOG_TAG, "onAdLeftApplication");
        }

    }

    /**
     * Listener given to the RevMob banner; it only writes each RevMob event to the log.
     */
    protected class RevMobRobaAdsDelegate extends RevMobAdsListener {

        public void onRevMobSessionIsStarted() {
            Log.i("[RevMobRoba]", "RevMob session is started");
        }

        public void onRevMobSessionNotStarted(String message) {
            Log.i("[RevMobRoba]", "RevMob session failed to start");
        }

        public void onRevMobAdDisplayed() {
            Log.i("[RevMobRoba]", "onAdDisplayed");
        }

        public void onRevMobAdReceived() {
            Log.i("[RevMobRoba]", "onAdReceived");
        }

        public void onRevMobAdNotReceived(String message) {
            Log.i("[RevMobRoba]", "onAdNotReceived");
        }

        public void onRevMobAdDismissed() {
            Log.i("[RevMobRoba]", "onAdDismissed");
        }

        public void onRevMobAdClicked() {
            Log.i("[RevMobRoba]", "onAdClicked");
        }
    }

    /**
     * Sends the request for the next page and returns true, or returns false when a request is
     * already running or the activity is gone.
     */
    private boolean loadFeedPage() {
        if (updating) {
            return false;
        }

        // Arguments from newInstance set neither "own" nor "profileId", so ownFeed is false and
        // profileId null unless the host is a ProfileActivity, which supplies both below.
        Bundle bundle = getArguments();
        String profileId;
        if (bundle != null) {
            ownFeed = bundle.getBoolean("own");
            profileId = bundle.getString("profileId");
        } else {
            ownFeed = false;
            profileId = Session.getInstance().getUserProfile().userId;
        }

        Session session = Session.getInstance();
        String token = session.getToken(getActivity());

        if (getActivity() != null && !getActivity().isFinishing()) {

            if (getActivity() instanceof ProfileActivity) {
                ProfileActivity profileActivity = (ProfileActivity) getActivity();
                profileId = profileActivity.getProfileUserId();
                ownFeed = true;
            }

            // Set only once the request is certain to go out, so a finishing activity never leaves
            // the flag stuck on.
            updating = true;

            // The full-screen spinner is shown only for the first page; later pages use the list
            // footer instead.
            if (last_date == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            }

            //Show team feed
            if (showTeamFeed != null) {
                GetSiteFeed getSiteFeed =
                        new GetSiteFeed(
                                new ListListener(),
                                token == null ? "dummyToken" : token,
                                showTeamFeed,
                                last_date);
                AsyncTaskHelper.startMyTask(getSiteFeed);
            }
            //Show player feed
            else if (showPlayerFeed != null) {
                GetPlayerFeed getPlayerFeed = new GetPlayerFeed(
                        new ListListener(),
                        token == null ? "dummyToken" : token,
                        last_date,
                        showPlayerFeed);
                AsyncTaskHelper.startMyTask(getPlayerFeed);
            } else if (token == null) {
                GetSiteFeed getSiteFeed =
                        new GetSiteFeed(
                                new ListListener(),
                                "dummyToken",
                                last_date);
                AsyncTaskHelper.startMyTask(getSiteFeed);
            }
            //Show user feed
            else {
                GetUserFeed getFeed =
                        new GetUserFeed(
                                new ListListener(),
                                token,
                                profileId,
                                ownFeed,
                                last_date);
                AsyncTaskHelper.startMyTask(getFeed);
            }
            performAction(FanscupFragment.ACTION_SCROLL);
            return true;
        }
        return false;
    }

    /**
     * Turns the "feed" object, whose keys each map to an array, into one flat array of rows: the
     * first element of each array, sorted, with an edit-text entry and ad slots added.
     */
    private JSONArray getFeedJSONArray(JSONObject jsonFeedRequest, int stepFeed) {
        JSONArray feedJSONArray;
        JSONArray orderedJSONArray;

        try {
            JSONObject jsonFeed = jsonFeedRequest.getJSONObject("feed");    // Get feed object
            // names() returns null for an object with no keys, so an empty feed yields null and no
            // rows are appended.
            JSONArray jsonNames = jsonFeed.names();                         // Get dates for post
            if (jsonNames == null) {
                return null;
            }
            JSONArray jsonArray = new JSONArray();
            int length = jsonNames.length();
            for (int i = 0; i < length; i++) {
                jsonArray.put(i, jsonFeed.getJSONArray(jsonNames.getString(i)).get(0));
            }

            // The posts are sorted newest first by date, then by score. The index loop below
            // relies on the sorted array having the same length as the unsorted one. A page the
            // sort cannot order (an item without a readable date or score) keeps the server's order.
            orderedJSONArray = orderedJSONArray(jsonArray);
            if (orderedJSONArray == null) orderedJSONArray = jsonArray;

            feedJSONArray = new JSONArray();

            // On the user's own feed an edit-text entry is placed first, ahead of every post and
            // ad, on the first page only, so it stays at the top of the list.
            if (ownFeed && feedItems.isEmpty()) {
                JSONObject editTextJSON = new JSONObject();
                editTextJSON.put("type", FeedItem.EDIT_TEXT_ITEM);
                feedJSONArray.put(editTextJSON);
            }

            //Add ads in the feed
            for (int i = 0; i < length; i++) {
                JSONObject jsonAux = orderedJSONArray.getJSONObject(i);
                feedJSONArray.put(jsonAux);
                //Load ad here
                if (!FanscupActivity.thisAppIsAdFree() && stepFeed > 0) {
                    // An ad row follows the post at which the running counter equals stepFeed; the
                    // second clause also needs repeat to be 1. With stepFeed 3, the first ad
                    // follows the third post since the last restart, and with repeat at 1 further
                    // ads would follow counts 9, 15, 21, since (9 - 3) % 6 is 0.
                    if ((stepsForFeedAds == stepFeed) ||
                            (stepsForFeedAds >= stepFeed * 2 + stepFeed && ((stepsForFeedAds - stepFeed) % (stepFeed * 2)) == 0 && this.repeat == 1)) {
                        JSONObject adJSON = new JSONObject();
                        adJSON.put("type", FeedItem.AD);
                        feedJSONArray.put(adJSON);
                    }
                }
                // The counter runs on across pages and is reset only by restartFeed, so ad spacing
                // does not start over with each page; the edit-text entry does not advance it.
                stepsForFeedAds++;
            }

        } catch (JSONException ex) {
            return null;
        }

        return feedJSONArray;
    }

    /**
     * Sorts the posts by their "date" field, newest first, with an insertion sort that rebuilds
     * the array for every post, then hands the result to the score sort.
     */
    private JSONArray orderedJSONArray(JSONArray notOrderedJSONArray) {
        if (notOrderedJSONArray == null) {
            return null;
        }

        //Ordered list.
        JSONArray goodJSONArray;

        //Aux JSONArray for build the good list.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        goodJSONArray = new JSONArray();
        JSONArray auxList = new JSONArray();

        JSONObject auxJSONObject;
        JSONObject objectJSON = new JSONObject();

        try {
            int length = notOrderedJSONArray.length();

            // An empty input makes this call throw, which the catch turns into null.
            objectJSON = notOrderedJSONArray.getJSONObject(0);
            goodJSONArray.put(0, objectJSON);

            for (int i = 1; i < length; i++) {
                Boolean newObjectInserted = false;

                objectJSON = notOrderedJSONArray.getJSONObject(i);
                String time = objectJSON.getString("date");
                Timestamp timestamp = new Timestamp(dateFormat.parse(time).getTime());

                for (int j = 0; j < goodJSONArray.length(); j++) {
                    auxJSONObject = goodJSONArray.getJSONObject(j);

                    if (!newObjectInserted) {
                        time = auxJSONObject.getString("date");
                        Timestamp auxtimestamp = new Timestamp(dateFormat.parse(time).getTime());

                        // after() is strict, so a post with the same time as one already placed
                        // goes behind it, keeping the earlier input order for ties.
                        newObjectInserted = timestamp.after(auxtimestamp);
                        if (newObjectInserted) {
                            auxList.put(objectJSON);
                        }
                    }

                    auxList.put(auxJSONObject);
                }

                if (!newObjectInserted) {
                    auxList.put(objectJSON);
                }

                // The rebuilt list replaces the sorted list for the next pass, and auxList is
                // emptied so the passes do not mix.
                goodJSONArray = new JSONArray();
                for (int k = 0; k < auxList.length(); k++) {
                    goodJSONArray.put(k, auxList.getJSONObject(k));
                }

                auxList = new JSONArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Then order by score
        goodJSONArray = orderedByNewAlgorism(goodJSONArray);

        return goodJSONArray;
    }

    /**
     * Devuelve un jsonArary ordenado bajo el punto de vista de la puntuación.
     */
    private JSONArray orderedByNewAlgorism(JSONArray notOrderedJSONArray) {
        if (notOrderedJSONArray == null) {
            return null;
        }

        //Ordered list.
        JSONArray goodJSONArray;

        //Aux JSONArray for build the good list.
        goodJSONArray = new JSONArray();
        JSONArray auxList = new JSONArray();

        JSONObject auxJSONObject;
        JSONObject objectJSON = new JSONObject();

        try {
            int length = notOrderedJSONArray.length();

            objectJSON = notOrderedJSONArray.getJSONObject(0);
            goodJSONArray.put(0, objectJSON);

            for (int i = 1; i < length; i++) {
                Boolean newObjectInserted = false;

                objectJSON = notOrderedJSONArray.getJSONObject(i);
                double puntuacion = objectJSON.getDouble("puntuacion");

                for (int j = 0; j < goodJSONArray.length(); j++) {
                    auxJSONObject = goodJSONArray.getJSONObject(j);

                    if (!newObjectInserted) {
                        double auxpuntuacion = auxJSONObject.getDouble("puntuacion");

                        // Strictly greater, so for scores 5, 8, 5 the result is 8, 5, 5 with the
                        // two fives left in their incoming order.
                        if (puntuacion > auxpuntuacion) {
                            newObjectInserted = true;
                            auxList.put(objectJSON);
                        }
                    }

                    auxList.put(auxJSONObject);
                }

                if (!newObjectInserted) {
                    auxList.put(objectJSON);
                }

                goodJSONArray = new JSONArray();
                for (int k = 0; k < auxList.length(); k++) {
                    goodJSONArray.put(k, auxList.getJSONObject(k));
                }

                auxList = new JSONArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return goodJSONArray;
    }

    /**
     * Pager of followed matches, one MatchesFragment per match.
     */
    static class MatchesPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Match> matches;

        public MatchesPagerAdapter(FragmentManager fm, ArrayList<Match> matches) {
            super(fm);
            this.matches = matches;
        }

        @Override
        public Fragment getItem(int index) {
            return MatchesFragment.newInstance(matches.get(index));
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public float getPageWidth(int position) {
            // With several matches each page takes 95 percent of the width so the edge of the next
            // match stays visible; a single match fills the pager.
            return matches.size() > 1 ? 0.95f : 1.0f;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes the pager rebuild all pages when its data
            // changes, instead of keeping stale match fragments.
            return POSITION_NONE;
        }
    }
}
