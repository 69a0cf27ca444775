/*
 * Searches teams or players, chosen by a boolean intent extra, and shows the matches in a list.
 * onCreate runs an empty-text search so the list fills before typing, and each text change in the
 * action-bar SearchView starts another search of the same kind. Every request is stored in
 * lastSearch before it starts, and TeamsPlayersListener applies a response only when its method is
 * that same object, building a fresh SearchAdapter from the "records" array.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTeamPlayersActivity extends FanscupActivity {

    /**
     * Fixed in onCreate from the intent extra; false when the extra is absent, which gives a
     * player search.
     */
    private boolean isTeam;
    private ListView listView;
    private SearchAdapter searchAdapter;
    /** The search started last: only its answer fills the list. */
    private Method lastSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.search_players_teams_simple, true);

        // getExtras() must return a bundle, so the activity has to be started with extras.
        isTeam = getIntent().getExtras().getBoolean("Extra to check if it is team or player activity", false);

        listView = (ListView) findViewById(R.id.list_teams_and_players);

        if (isTeam) {
            getSupportActionBar().setTitle(R.string.search_team);

            WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new TeamsPlayersListener("TEAM"), "");
            // Stored before the task starts, so the listener's check can match this request's
            // answer.
            lastSearch = wizardSearchTeam;
            AsyncTaskHelper.startMyTask(wizardSearchTeam);
        } else {
            getSupportActionBar().setTitle(R.string.search_player);

            WizardSearchPlayer wizardSeachPlayer = new WizardSearchPlayer(new TeamsPlayersListener("PLAYER"), "");
            lastSearch = wizardSeachPlayer;
            AsyncTaskHelper.startMyTask(wizardSeachPlayer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_options, menu);

        final MenuItem searchItem = menu.findItem(R.id.searchable_action_bar);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

        if (isTeam) {
            searchView.setQueryHint(getString(R.string.search_team));
        } else {
            searchView.setQueryHint(getString(R.string.search_player));
        }

        // Opens the search field expanded rather than as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; searches already run
                // on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke starts a new request; responses can finish out of order, and only
                // the answer to the last one sets the list.
                if(isTeam){
                    WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new TeamsPlayersListener("TEAM"), newText);
                    lastSearch = wizardSearchTeam;
                    AsyncTaskHelper.startMyTask(wizardSearchTeam);
                }
                else {
                    WizardSearchPlayer wizardSeachPlayer = new WizardSearchPlayer(new TeamsPlayersListener("PLAYER"), newText);
                    lastSearch = wizardSeachPlayer;
                    AsyncTaskHelper.startMyTask(wizardSeachPlayer);
                }
                return true;
            }

        });
        return super.onCreateOptionsMenu(menu);
    }


    private class TeamsPlayersListener implements Method.OnMethodResponseListener {
        /**
         * Either "TEAM" or "PLAYER", handed to SearchAdapter so rows match the search kind.
         */
        private String type;

        public TeamsPlayersListener(String type){
            this.type = type;
        }
        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            // An answer to earlier text is dropped; the last search's answer follows.
            if (method != lastSearch) {
                return;
            }
            // The progress bar is hidden on every answer to the last search, including errors.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // When no body comes back, the list keeps whatever it showed before.
            JSONObject body = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonObject);
            if (body == null) {
                return;
            }

            JSONArray records = body.optJSONArray("records");

            // A body without a records array clears the list by removing its adapter.
            if(records != null) {
                ArrayList<SearchItem> itemlist = SearchItem.searchItems(records, true);
                // A new adapter is made for each answer rather than refilling the old one.
                searchAdapter = new SearchAdapter(SearchTeamPlayersActivity.this, R.layout.search_item, itemlist, type);

                listView.setAdapter(searchAdapter);
            }else{
                listView.setAdapter(null);
            }
            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }

        }

    }
}
