package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.elvovel.api.profile.GetUserFeed;
import com.elvovel.model.FeedItem;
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

/**
 * A feed fragment with a list that loads more content when its end is reached
 */
public class FeedListFragment extends FanscupFragment {

	private ListView listView;
	private FeedAdapter feedAdapter;
	private ProgressBar progressBar;

	private static final int feedLayout = R.layout.feed_item;
	private View listFooterView;

	public String showTeamFeed = null;
	public String showPlayerFeed = null;

	private boolean updating = false;

	private CollectionInfo collectionInfo = new CollectionInfo();
	private ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

	private TextView emptyView;

	private String last_date = null;
	private boolean lastPage = false;
	private boolean ownFeed = false;

	private int repeat = 0;
	private int stepsForFeedAds = 1;
	private int feedItemsSteps = 1;


	/************************************** ADVERTISEMENT **************************************/
	private View adView;
	private AdView adMobView;
	private RevMobBanner revMobRoba;
	private SASBannerView adGageRoba;

	protected class RevMobRobaAdsDelegate extends RevMobAdsListener {
		@Override
		public void onRevMobSessionIsStarted() {
			Log.i("[RevMobRoba]", "RevMob session is started");
		}

		@Override
		public void onRevMobSessionNotStarted(String message) {
			Log.i("[RevMobRoba]", "RevMob session failed to start");
		}

		@Override
		public void onRevMobAdDisplayed() {
			Log.i("[RevMobRoba]", "onAdDisplayed");
		}

		@Override
		public void onRevMobAdReceived() {
			Log.i("[RevMobRoba]", "onAdReceived");
		}

		@Override
		public void onRevMobAdNotReceived(String message) {
			Log.i("[RevMobRoba]", "onAdNotReceived");
		}
		@Override
		public void onRevMobAdDismissed() {
			Log.i("[RevMobRoba]", "onAdDismissed");
		}

		@Override
		public void onRevMobAdClicked() {
			Log.i("[RevMobRoba]", "onAdClicked");
		}

	}

	/**
	 * Listener for the feed roba, retrying a failed load up to three times.
	 */
	private class FeedAdsDelegate extends AdListener {

		private String LOG_TAG = "FeedAds roba";
		private int loadingAttempts = 0;

		public FeedAdsDelegate() {}

		@Override
		public void onAdLoaded () {
			Log.d(LOG_TAG, "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad (int errorCode) {
			Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + errorCode);
			if ((loadingAttempts < 3) && (adMobView != null)){
				Log.d(LOG_TAG, "going to reload feed roba");
				if (adMobView != null) {
					Log.d(LOG_TAG, "reloading feed roba");
					loadingAttempts++;
					Activity activity = getActivity();
					// A reload is skipped once the activity is gone or finishing. The attempt is
					// still counted.
					if ((activity == null) || (activity.isFinishing())) {
						return;
					}

					Bundle bundle = new Bundle();
					bundle.putString(FanscupActivity.CUSTOM_TARGETING_TEAM_KEY, FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
					AdMobExtras extras =  new AdMobExtras(bundle);
					AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(extras).build();
					adMobView.loadAd(adRequest);
				}
			} else {
				// Give up reloading.
				Log.d(LOG_TAG, "relaod failed...");
			}
		}

		@Override
		public void onAdOpened () {
			Log.d(LOG_TAG, "onAdOpened");
		}

		@Override
		public void onAdClosed () {
			Log.d(LOG_TAG, "onAdClosed");
		}

		@Override
		public void onAdLeftApplication () {
			Log.d(LOG_TAG, "onAdLeftApplication");
		}
	}

	/**
	 * Builds the single ad view shared by every ad row, choosing the server from
	 * FanscupActivity.robaServer. It does nothing when the activity is gone or the app is ad free.
	 */
	public void initFeedRoba() {

		Activity activity = getActivity();
		if ((activity == null) || (activity.isFinishing())) {
			return;
		}

		// Not load Ad roba if the app is Ad free.
		if (FanscupActivity.thisAppIsAdFree()) {
			return;
		}

		if (FanscupActivity.robaServer == FanscupActivity.AdServer.ADMOB) {
			initAdMobRoba(activity);
		} else if (FanscupActivity.robaServer == FanscupActivity.AdServer.REVMOB) {
			initRevMobRoba(activity);
		} else if (FanscupActivity.robaServer == FanscupActivity.AdServer.ADGAGE) {
			initAdGageRoba(activity);
		} else if (FanscupActivity.robaServer == FanscupActivity.AdServer.DFP) {
			initDFPRoba(activity);
		} else {
			// Default Ad server, i.e. mediation, if no value was set.
			initAdMobRoba(activity);
		}
	}

	private void initDFPRoba(Activity activity) {
		// Destroy any earlier view before replacing it.
		if (adMobView != null) {
			adMobView.destroy();
		}
		adMobView = new AdView(activity);
		adMobView.setAdUnitId(FanscupActivity.ROBA_DFP_ID);
		adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);

		// Create an ad request.
		Bundle bundle = new Bundle();
		bundle.putString(FanscupActivity.CUSTOM_TARGETING_TEAM_KEY, FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
		AdMobExtras extras =  new AdMobExtras(bundle);
		AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(extras).build();

		// Start loading the ad in the background.
		adMobView.setAdListener(new FeedAdsDelegate());
		adMobView.loadAd(adRequest);
		adView = adMobView;
	}

	private void initAdGageRoba(Activity activity) {
		if (adGageRoba == null) {
			adGageRoba = new SASBannerView(activity.getBaseContext());
		}
		// 300 by 250 dp, the same box as the medium rectangle used by the other ad servers.
		int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				300.0F, getResources().getDisplayMetrics());
		int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				250.0F, getResources().getDisplayMetrics());
		adGageRoba.setLayoutParams(new ViewGroup.LayoutParams(dpWidth, dpHeight));
		adGageRoba.loadAd(FanscupActivity.ADGAGE_ROBA_SITE_ID, FanscupActivity.ADGAGE_ROBA_PAGE_ID, FanscupActivity.ADGAGE_ROBA_FORMAT_ID, true, "", new SASAdView.AdResponseHandler() {

			@Override
			public void adLoadingCompleted(SASAdElement sasAdElement) {
				Log.i("[AdGageRoba]", "adLoadingCompleted");
			}

			@Override
			public void adLoadingFailed(Exception e) {
				Log.i("[AdGageRoba]", "adLoadingFailed");
			}
		});
		adView = adGageRoba;
	}

	private void initRevMobRoba(Activity activity) {
		if (revMobRoba == null) {
			revMobRoba = FanscupActivity.revmob.createBanner(activity, FanscupActivity.ROBA_REVMOB_ID, new RevMobRobaAdsDelegate());
		}
		adView = revMobRoba;
	}

	private void initAdMobRoba(Activity activity) {
		if (adMobView != null) {
			adMobView.destroy();
		}
		adMobView = new AdView(activity);
		adMobView.setAdUnitId(FanscupActivity.ROBA_MEDIATION_ID);
		adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);

		// Create an ad request.
		Bundle bundle = new Bundle();
		bundle.putString(FanscupActivity.CUSTOM_TARGETING_TEAM_KEY, FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
		AdMobExtras extras =  new AdMobExtras(bundle);
		AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(extras).build();

		// Start loading the ad in the background.
		adMobView.setAdListener(new FeedAdsDelegate());
		adMobView.loadAd(adRequest);
		adView = adMobView;
	}

	/******************************* END ADVERTISEMENT *******************************/

	/******************** FEED_BROADCAST_RECEIVERS *****************************/
	private BroadcastReceiver updateLike = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int pos = intent.getExtras().getInt("Num like");
			boolean likeIt = intent.getExtras().getBoolean("Like It");

			updateLikeState(pos, likeIt);
		}
	};

	private BroadcastReceiver updateComments = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartFeed();
		}
	};
	/**************** END BROADCAST RECEIVERS *****************************/

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Receivers are registered here and unregistered in onDestroy. A like change updates one
		// row in place, while an avatar change reloads the whole feed.
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(updateLike,
				new IntentFilter("event-user-likes-or-dislikes-element"));
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(updateComments,
				new IntentFilter("event-avatar-changed"));

		loadFeedPage();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.feed_fragment, container, false);

		/* FOOTER */
		listFooterView = inflater.inflate(R.layout.list_footer_progress, null);

		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		emptyView = (TextView) v.findViewById(R.id.reload_feed);
		Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/fansicon.ttf");
		emptyView.setTypeface(font);
		emptyView.setText("\ue81a");

		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartFeed();
			}
		});

		return v;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (!FanscupActivity.thisAppIsAdFree()) {
			if (adMobView != null) {
				adMobView.resume();
			}
		}

		if (feedAdapter != null) {
			feedAdapter.notifyDataSetChanged();

			// An empty adapter means the list never received items, so loading is tried again on
			// return.
			if (feedAdapter.getCount() == 0) {
				loadFeedPage();
			}
		}
	}

	public void updateLikeState(int position, boolean likeIt) {

		if (feedAdapter != null) {
			feedAdapter.updateLike(position, likeIt);
		}
	}

	/**
	 * Drops all loaded items and paging state, then loads again from the first page. The adapter
	 * is set to null so the next response builds the list again.
	 */
	public void restartFeed() {

		if (feedItems != null) {
			feedItems.clear();
		}
		feedAdapter = null;

		last_date = null;
		lastPage = false;
		feedItemsSteps = 1;
		stepsForFeedAds = 1;

		// adView goes too, so the next page that asks for ads builds a new view.
		adView = null;
		if (adMobView != null) {
			adMobView.destroy();
			adMobView = null;
		}
		if (adGageRoba != null) {
			adGageRoba.onDestroy();
			adGageRoba = null;
		}
		if ((listView != null) && (listFooterView != null)) {
			listView.removeFooterView(listFooterView);
		}

		loadFeedPage();
	}

	@Override
	public void onPause(){
		super.onPause();

		if (!FanscupActivity.thisAppIsAdFree()) {
			if (adMobView != null) {
				adMobView.pause();
			}
		}

		// Leaving a profile forgets the paging date so another profile does not continue from this
		// one.
		if (getActivity().getClass() == ProfileActivity.class) {
			//When the profileActivity is going to dissapear, set the last_data = null
			// in order to not remember the Feed of the aviod user profile
			last_date = null;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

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

	private OnAdapterBoundsListener feedAdapterBoundsListener = new OnAdapterBoundsListener() {

		@Override
		public void onFirstItemView(BaseAdapter baseAdapter) {
		}

		@Override
		public void onLastItemView(BaseAdapter baseAdapter) {

			// At the end of the data, the loading footer is removed. Otherwise it is shown only
			// once and the next page is requested.
			if (lastPage == true) {
				if (listView != null) {
					listView.removeFooterView(listFooterView);
				}
			} else {
				if(!lastPage && (listView != null) && (listView.getFooterViewsCount() == 0)) {
					listView.addFooterView(listFooterView);
				}
				loadFeedPage();
			}
		}
	};

	/**
	 * This method try to do one of the page loads.
	 * @return true if this method must to generate a new HTTP-request to the API.
	 */
	private boolean loadFeedPage() {

		if (updating) return false;

		Bundle arguments = getArguments();
		String profileId = null;

		if (arguments != null) {
			ownFeed = arguments.getBoolean("own");
			profileId = arguments.getString("profileId");
		} else {
			ownFeed = false;
			profileId = Session.getInstance().getUserProfile().userId;
		}

		Session session = Session.getInstance();
		String token = session.getToken(getActivity());

		if ((getActivity() == null) || (getActivity().isFinishing())) {
			return false;
		}

		// Inside ProfileActivity, the user shown there overrides the arguments and is always
		// treated as the own feed.
		if (getActivity() instanceof ProfileActivity) {
			profileId = ((ProfileActivity) getActivity()).getProfileUserId();
			ownFeed = true;
		}

		updating = true;

		if (last_date == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		}

		if (showTeamFeed != null) {
			//RUN GET FEED SITE
			ListListener listListener = new ListListener();
			if(token == null) token = "dummyToken";
			GetSiteFeed getSiteFeed = new GetSiteFeed(listListener, token, showTeamFeed, last_date);
			AsyncTaskHelper.startMyTask(getSiteFeed);

		} else if (showPlayerFeed != null) {
			// RUN GET FEED PLAYER
			ListListener listListener = new ListListener();
			if(token == null) token = "dummyToken";
			GetPlayerFeed getPlayerFeed = new GetPlayerFeed(listListener, token, last_date, showPlayerFeed );
			AsyncTaskHelper.startMyTask(getPlayerFeed);

		} else {
			//RUN GET FEED USER, or the site feed when there is no token
			if (token == null) {
				GetSiteFeed getSiteFeed = new GetSiteFeed(new ListListener(), "dummyToken", last_date);
				AsyncTaskHelper.startMyTask(getSiteFeed);
			} else {
				GetUserFeed getFeed = new GetUserFeed(new ListListener(), token, profileId, ownFeed, last_date);
				AsyncTaskHelper.startMyTask(getFeed);
			}
		}
		performAction(FanscupFragment.ACTION_SCROLL);
		return true;
	}

	/**
	 * Flattens one feed page into the list the adapter shows. Each key under "feed" maps to an
	 * array, and only its first element is used. The first page of the user's own feed starts
	 * with an edit-text row, and ad rows are spliced in between items. It returns null when
	 * "feed" has no keys or any JSON read fails.
	 */
	private JSONArray getFeedJSONArray(JSONObject feedJSON, int stepFeed) {

		JSONArray goodFeedItems;
		try {

			JSONObject feedItemsJSON = feedJSON.getJSONObject("feed");
			JSONArray contentsNames = feedItemsJSON.names();

			//Generate a linear list to sort all the elements by the date
			if (contentsNames == null) {
				return null;
			}

			JSONArray notOrderedFeedItems = new JSONArray();
			int listLength = contentsNames.length();
			int i;

			for (i = 0; i < listLength; i++) {
				notOrderedFeedItems.put(i, feedItemsJSON.getJSONArray(contentsNames.getString(i)).get(0));
			}

			//GET THE ORDER FEED ITEMS JSON
			JSONArray orderedFeedItems = orderedJSONArray(notOrderedFeedItems);
			// A page the sort cannot order (an item without a readable date or score) keeps the
			// server's order.
			if (orderedFeedItems == null) orderedFeedItems = notOrderedFeedItems;

			goodFeedItems = new JSONArray();
			if (this.ownFeed && feedItems.isEmpty()) {
				/* FIRST EDITEXT */
				JSONObject editText = new JSONObject();
				editText.put("type", FeedItem.EDIT_TEXT_ITEM);
				goodFeedItems.put(editText);
			}

			JSONObject auxJSON;

			/**
			 * This piece of code check where must has to be placed the ad roba.
			 * If stepFeed == 0, no roba is placed.
			 * It always PUT THE FIRST AD, even when the step is 1.
			 */
			for (i = 0; i < listLength; i++) {

				auxJSON = orderedFeedItems.getJSONObject(i);
				goodFeedItems.put(auxJSON);

				// Ad placement uses stepsForFeedAds, which counts items across every page until
				// restartFeed resets it to 1. The first ad always goes right after the item
				// counted as stepFeed. Later ads need repeat == 1: from 3*stepFeed on, one follows
				// every 2*stepFeed items. For example, stepFeed 5 puts ads after items 5, 15, 25,
				// 35 and so on. With repeat at 0 only the first one appears. A stepFeed of 0 or
				// less places none.
				if ((!FanscupActivity.thisAppIsAdFree()) && (stepFeed > 0) &&
						((stepsForFeedAds == stepFeed) ||
						 ((stepsForFeedAds >= (stepFeed * 2 + stepFeed)) &&
						 (((stepsForFeedAds - stepFeed)%(stepFeed * 2)) == 0) && (repeat == 1)))) {
					auxJSON = new JSONObject();
					auxJSON.put("type", FeedItem.AD);
					goodFeedItems.put(auxJSON);
				}

				stepsForFeedAds++;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return goodFeedItems;
	}

	private class ListListener implements Method.OnMethodResponseListener {

		public ListListener() { }

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			JSONObject feedJSON;
			JSONArray feedJSONArray;
			int stepFeed = 0;

			// Cleared before any early return so a later load is not blocked, even when this
			// response is dropped.
			updating = false;

			Context context = getActivity();
			if (context == null) {
				return;
			}

			int statusCode = ResponseParser.getStatusCode(response);

			if (statusCode == 1003) {
				// Invalid token: go back to login.
				((FanscupActivity)context).invalidTokenGoToLogin();
				return;
			} else {
				// On the first page hide the progress bar and show the reload view.
				if ((last_date == null) || (last_date.equalsIgnoreCase("null"))) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (emptyView != null) {
						emptyView.setVisibility(View.VISIBLE);
					}
				} else if (lastPage) {
					return;
				}
			}

			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);

			if (data == null) {
				return;
			}

			feedJSON = data.optJSONObject("feed");

			if (feedJSON == null) {
				return;
			}

			// optString never returns null, so after the first response last_date is a string,
			// possibly "null" or "".
			last_date = feedJSON.optString("last"); //Get the next loading date...

			try {
				stepFeed = feedJSON.optInt("step_feed_api");
			} catch (Exception e) {}

			// Ads are only set up when the server sends a positive step, and only once while
			// adView stays set.
			if ((stepFeed > 0) && (adView == null)) {
				initFeedRoba();
			}

			String feedContent;
			try {
				feedContent = feedJSON.getString("feed");
			} catch (JSONException e) {
				Log.d("FeedListFragment", "Problems getting feed content");
				return;
			}

			// An empty page that still carries a usable next date is skipped by fetching the
			// following page at once. This can chain through several requests.
			if (((feedContent == null) || (feedContent.equalsIgnoreCase("null")) || (feedContent.equalsIgnoreCase("")) || (feedContent.equalsIgnoreCase("{}")))	&&
					((last_date != null) && (!last_date.equalsIgnoreCase("null")) && (!last_date.equalsIgnoreCase("")) && (!last_date.equalsIgnoreCase("false")))) {
				loadFeedPage();
				return;
			}

			feedJSONArray = getFeedJSONArray(feedJSON, stepFeed);

			// A "last" value of "null", "" or "false" means the server has no further page. Such a
			// response marks lastPage, and its items are added all the same.
			lastPage = (last_date == null) || (last_date.equalsIgnoreCase("null")) || (last_date.equalsIgnoreCase("")) || (last_date.equalsIgnoreCase("false"));
			if (!lastPage || (feedJSONArray != null)) {
				if (feedJSONArray != null) {
					ArrayList<FeedItem> auxFeedList = FeedItem.feedItems(feedJSONArray);
					int collectionLength = auxFeedList.size();

					for (int i = 0; i < collectionLength; i++) {
						feedItems.add(auxFeedList.get(i));
					}

					// When there is a element in the feed, and at the same time the feedAdapter is null, must add the existing footer.
					if (feedItems.size() == 0) {
						loadFeedPage();
						return;
					} else if ((feedAdapter == null) && (listFooterView != null)) {

						listView = (ListView) getActivity().findViewById(R.id.feed_list);

						if ((listFooterView == null) || (listView == null)) {
							return;
						}

						// The footer is added before setAdapter so the ListView can accept footers
						// later. It is removed again at once, and onLastItemView re-adds it only
						// while more pages are loading.
						listView.addFooterView(listFooterView, null, false);
						feedAdapter = new FeedAdapter(getActivity(), feedLayout, feedItems, adView);
						listView.setEmptyView(emptyView);
						listView.setAdapter(feedAdapter);
						listView.removeFooterView(listFooterView);
						listView.setFooterDividersEnabled(false);

						if (getView() == null) {
							return;
						}

						progressBar = (ProgressBar) getView().findViewById(R.id.progress);
						if (updating) {
							progressBar.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}

						feedAdapter.setOnAdapterBoundsListener(feedAdapterBoundsListener);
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
	 * Sorts the page newest first by its "date" field, parsed as "dd-MM-yyyy HH:mm", using an
	 * insertion sort that rebuilds the array for each element. It then hands the result to
	 * orderedByNewAlgorism, so score is the final key and date only orders items with equal
	 * scores. An empty input, a missing date or an unparsable date throws inside the try, and the
	 * result is null.
	 */
	private JSONArray orderedJSONArray(JSONArray notOrderedJSONArray) {

		if (notOrderedJSONArray == null) {
			return null;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		JSONObject objectJSON, auxJSONObject;
		JSONArray goodJSONArray = new JSONArray();
		JSONArray auxList = new JSONArray();

		try {

			int listLength = notOrderedJSONArray.length();
			int i, j;
			boolean newObjectInserted;

			objectJSON = notOrderedJSONArray.getJSONObject(0);
			goodJSONArray.put(0, objectJSON);

			for (i = 1; i < listLength; i++) {

				newObjectInserted = false;
				objectJSON = notOrderedJSONArray.getJSONObject(i);
				String time = objectJSON.getString("date");
				Timestamp timestamp =  new Timestamp((sdf.parse(time)).getTime());

				for (j = 0; j < goodJSONArray.length(); j++) {

					auxJSONObject = goodJSONArray.getJSONObject(j);

					if (!newObjectInserted) {

						time = auxJSONObject.getString("date");
						Timestamp auxtimestamp =  new Timestamp((sdf.parse(time)).getTime());

						// Strictly after, so an item with the same timestamp lands behind the ones
						// already placed.
						if (timestamp.after(auxtimestamp)) {
							auxList.put(objectJSON);
							newObjectInserted = true;
						}
					}

					auxList.put(auxJSONObject);
				}

				if (!newObjectInserted) {
					auxList.put(objectJSON);
				}

				goodJSONArray = new JSONArray();

				/* Copy auxList into goodJSONArray */
				for (int k = 0; k < auxList.length(); k++) {
					goodJSONArray.put(k, auxList.getJSONObject(k));
				}

				auxList = new JSONArray();
			}

		} catch (Exception e) {
			return null;
		}

		return orderedByNewAlgorism(goodJSONArray);
	}

	/**
	 * Stable insertion sort by "puntuacion", highest first. The new item goes before the first
	 * entry with a strictly lower score, so equal scores keep the date order from
	 * orderedJSONArray. An empty array or a missing score gives null.
	 */
	private JSONArray orderedByNewAlgorism(JSONArray notOrderedJSONArray) {

		if (notOrderedJSONArray == null) {
			return null;
		}

		JSONObject objectJSON, auxJSONObject;

		JSONArray goodJSONArray = new JSONArray();
		JSONArray auxList = new JSONArray();

		try {

			int listLength = notOrderedJSONArray.length();
			int i, j;
			double puntuacion;
			boolean newObjectInserted;

			objectJSON = notOrderedJSONArray.getJSONObject(0);
			goodJSONArray.put(0, objectJSON);

			for (i = 1; i < listLength; i++) {

				newObjectInserted = false;
				objectJSON = notOrderedJSONArray.getJSONObject(i);
				puntuacion = objectJSON.getDouble("puntuacion");

				for (j = 0; j < goodJSONArray.length(); j++) {

					auxJSONObject = goodJSONArray.getJSONObject(j);

					if (!newObjectInserted) {
						// Higher score goes first
						double auxpuntuacion = auxJSONObject.getDouble("puntuacion");

						if (puntuacion > auxpuntuacion) {
							auxList.put(objectJSON);
							newObjectInserted = true;
						}
					}
					auxList.put(auxJSONObject);
				}
				if (!newObjectInserted) {
					auxList.put(objectJSON);
				}
				/* Copy auxList into goodJSONArray */
				goodJSONArray = new JSONArray();
				for (int k = 0; k < auxList.length();k++) {
					goodJSONArray.put(k, auxList.getJSONObject(k));
				}

				auxList = new JSONArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			goodJSONArray = null;
		}

		return goodJSONArray;
	}

}
