/*
 * Fills one tab of the team or player lists screen, with the page number and the kind taken from
 * the arguments set by newInstance. Page 1 asks the server for teams or players with an empty
 * query, and FeaturedListListener turns the returned records into a SearchAdapter. Page 2 builds
 * the list from the favourite teams or players in the session's user profile. A local broadcast
 * receiver, registered with the view in onCreateView and unregistered in onDestroy, reruns
 * updateList when the favourites change, so that tab stays current.
 */
package com.elvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.Player;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamPlayerListFragment extends Fragment {

	// tab index where the fragment is
	private int mPage;

	// boolean that represents if the tab is teams or players
	private boolean isTeam;

	// list that shows the teams or players
	private ListView listView;

	/**
	 * Replaced on every successful load, whether by the network listener or the favourites
	 * methods, so it always holds the most recently built adapter.
	 */
	private SearchAdapter searchAdapter;

	/**
	 * Kept so updateList and the receiver can reach the progress bar; it is null until
	 * onCreateView runs.
	 */
	private View view;

	/**
	 * Use this instead of the constructor: onCreate reads both values from getArguments() without
	 * a null check.
	 */
	public static TeamPlayerListFragment newInstance(int page, boolean isTeam) {
		Bundle args = new Bundle();
		args.putBoolean("ARG_IS_TEAM", isTeam);
		args.putInt("ARG_PAGE", page);
		TeamPlayerListFragment fragment = new TeamPlayerListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt("ARG_PAGE");
		isTeam = getArguments().getBoolean("ARG_IS_TEAM");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.search_players_teams_simple, container, false);
		listView = (ListView) view.findViewById(R.id.list_teams_and_players);
		updateList();
		// The action string must match the one used by whoever sends the favourites-changed
		// broadcast.
		LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(mTeamPlayerListChanged,
				new IntentFilter("Favourite teams or players changed"));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If onCreateView never ran, no receiver was registered through a view, so unregistering
		// is skipped.
		if (view != null)
			LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(mTeamPlayerListChanged);
	}

	/**
	 * Receives the server answer for page 1; type ("TEAM" or "PLAYER") is passed to the adapter so
	 * rows know which kind they show.
	 */
	private class FeaturedListListener implements Method.OnMethodResponseListener {

		private String type;
		private View view;

		public FeaturedListListener(String type, View view) {
			this.type = type;
			this.view = view;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			// When this returns null, the progress bar is already hidden and the list keeps
			// whatever adapter it had.
			JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(view.getContext(), response);
			if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray("records");
				if (jsonArray != null) {
					ArrayList<SearchItem> records = SearchItem.searchItems(jsonArray, true);
					searchAdapter = new SearchAdapter(view.getContext(), R.layout.search_item, records, type);
					listView.setAdapter(searchAdapter);
				} else {
					// Without a records array the list is emptied. The notify below then acts on
					// the adapter from an earlier load, if there is one.
					listView.setAdapter(null);
				}
				if (searchAdapter != null)
					searchAdapter.notifyDataSetChanged();
			}

		}
	}

	private void updateList() {

		// Example: newInstance(1, true) searches teams, newInstance(2, false) shows favourite
		// players, and any page other than 1 or 2 leaves the list untouched.
		if (mPage == 1 && isTeam) {
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new FeaturedListListener("TEAM", view), "");
			AsyncTaskHelper.startMyTask(wizardSearchTeam);
		} else if (mPage == 1) {
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			WizardSearchPlayer wizardSearchPlayer = new WizardSearchPlayer(new FeaturedListListener("PLAYER", view), "");

			AsyncTaskHelper.startMyTask(wizardSearchPlayer);
		} else if (mPage == 2 && isTeam) {
			showFavoriteTeams(view);
		} else if (mPage == 2) {
			showFavoritePlayers(view);
		}
	}

	private BroadcastReceiver mTeamPlayerListChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards against broadcasts that arrive before the view exists.
			if (view != null) {
				updateList();
			}
		}
	};

	/**
	 * A null favourites list changes nothing. An empty one empties the list, so a team unfollowed
	 * last does not stay on show.
	 */
	private void showFavoriteTeams(View view) {
		UserProfile userProfile = Session.getInstance().getUserProfile();
		ArrayList<Team> teams = userProfile.favoriteTeams;
		if (teams != null) {
			ArrayList<SearchItem> search = new ArrayList<SearchItem>();
			for (int i = 0; i < teams.size(); i++) {
				SearchItem item = new SearchItem(teams.get(i).item_id, teams.get(i).teamName, teams.get(i).img, true, false);
				search.add(item);
			}
			searchAdapter = new SearchAdapter(view.getContext(), R.layout.search_item, search, "TEAM");
			listView.setAdapter(searchAdapter);
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Works like showFavoriteTeams, but for the profile's favourite players, with the "PLAYER"
	 * type.
	 */
	private void showFavoritePlayers(View view) {

		UserProfile userProfile = Session.getInstance().getUserProfile();
		ArrayList<Player> players = userProfile.favoritePlayers;
		if (players != null) {
			ArrayList<SearchItem> search = new ArrayList<SearchItem>();
			for (int i = 0; i < players.size(); i++) {
				SearchItem item = new SearchItem(players.get(i).item_id, players.get(i).playerName, players.get(i).img, true, false);
				search.add(item);
			}
			searchAdapter = new SearchAdapter(view.getContext(), R.layout.search_item, search, "PLAYER");
			listView.setAdapter(searchAdapter);
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			searchAdapter.notifyDataSetChanged();
		}
	}

}
