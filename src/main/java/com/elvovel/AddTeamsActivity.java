/*
 * Lets the user search teams and see their favourite teams, as the first team step of a profile
 * wizard, from the feed, or as a standalone screen. onCreate picks the mode from the intent
 * extras: the wizard and the feed start an empty search at once, and the plain screen shows the
 * profile's favourites. Searches run as WizardSearchTeams tasks tracked by lastSearch, and
 * WizardSearchTeamListener fills the list only from the newest one. In the wizard, Next opens
 * AddPlayersActivity once the profile holds at least one favourite team. A canceled or
 * RESULT_FIRST_USER result from that step is passed on to this screen's caller.
 */
package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTeamsActivity extends FanscupActivity {
    private ListView teamsListView;
    /**
     * Row layout shared by the favourites adapter and the search-result adapters.
     */
    private int layoutId = R.layout.search_item;
    private SearchAdapter searchAdapter;
    /** The search started last, null once the favourites show: only its answer fills the list. */
    private Method lastSearch;
    private boolean fromWizard;
    /**
     * Only read outside the wizard: when true, the screen starts with an all-teams search instead
     * of the favourites.
     */
    private boolean fromFeed;
    /**
     * Code returned by goToPreviousActivity; it stays RESULT_OK unless a child screen returned
     * RESULT_CANCELED or RESULT_FIRST_USER.
     */
    private int result = RESULT_OK;
    private Typeface mFont;
    /**
     * Hides Previous, blocks back in the wizard, and is forwarded to AddPlayersActivity.
     */
    private boolean fromNewFacebookUser;
    /**
     * Request code for the players step: 1102 by default, 107 for a new user. Inside
     * onActivityResult the parameter of the same name hides this field, and neither is checked.
     */
    private int requestCode = 1102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fromWizard must be read before setContentView, because its negation is passed there:
        // true outside the wizard, false inside it.
        fromWizard = getIntent().getBooleanExtra("wizardProcessOn", false);
        setContentView(R.layout.search_players_teams, !fromWizard);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (mFont == null) {
            mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
        teamsListView = (ListView) findViewById(R.id.list_teams_and_players);

        fromFeed = getIntent().getBooleanExtra("Extra From Feed", false);
        fromNewFacebookUser = getIntent().getBooleanExtra("Facebook new user", false);

        if (fromNewFacebookUser) {
            // Set before any click can start the players step, so that step always uses the
            // matching code.
            requestCode = 107;
        }
        if (fromWizard) {
            // Search Team
            getSupportActionBar().setTitle(R.string.wizard_create_profile_steps);
            RelativeLayout previousButton = (RelativeLayout) findViewById(R.id.buttonBackWizard);
            previousButton.setVisibility(View.VISIBLE);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
            mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

            // Set the buttons
            TextView next_text = (TextView) findViewById(R.id.next_text);
            next_text.setTypeface(mFont);
            next_text.setText(getString(R.string.next).toUpperCase());

            TextView next_buttonIcon = (TextView) findViewById(R.id.next_image);
            next_buttonIcon.setTypeface(font);
            next_buttonIcon.setText("\ue827");

            TextView back_text = (TextView) findViewById(R.id.back_text);
            back_text.setTypeface(mFont);
            back_text.setText(getString(R.string.previous).toUpperCase());

            TextView back_buttonIcon = (TextView) findViewById(R.id.back_image);
            back_buttonIcon.setTypeface(font);
            back_buttonIcon.setText("\ue828");

            RelativeLayout nextButton = (RelativeLayout) findViewById(R.id.buttonNextWizard);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next is blocked until the session profile lists at least one favourite team.
                    // An empty list shows the must-choose toast, and a null profile or list shows
                    // the internal-error toast.
                    UserProfile userProfile = session.getUserProfile();
                    if (userProfile != null && userProfile.favoriteTeams != null) {
                        if (userProfile.favoriteTeams.isEmpty()) {
                            Toast.makeText(AddTeamsActivity.this.getBaseContext(), AddTeamsActivity.this.getString(R.string.must_choose_a_team), Toast.LENGTH_LONG).show();
                        } else {
                            Intent addPlayers = new Intent(AddTeamsActivity.this, AddPlayersActivity.class);
                            addPlayers.putExtra("wizardProcessOn", true);
                            // Forwarding the new-user flag lets AddPlayersActivity's Next end the
                            // wizard with RESULT_FIRST_USER.
                            addPlayers.putExtra("Facebook new user", fromNewFacebookUser);
                            startActivityForResult(addPlayers, requestCode);
                        }
                    } else {
                        Toast.makeText(AddTeamsActivity.this.getBaseContext(), AddTeamsActivity.this.getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();

                    }
                }
            });

            RelativeLayout backButton = (RelativeLayout) findViewById(R.id.buttonBackWizard);
            // A new user starts the wizard on this screen, so Previous is hidden and onBackPressed
            // ignores the back key.
            if (!fromNewFacebookUser) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreviousActivity();
                    }
                });
            } else {
                backButton.setVisibility(View.GONE);
            }

            // Search
            WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), "");
            lastSearch = searchTeam;
            AsyncTaskHelper.startMyTask(searchTeam);
        } else {
            showActionBarHomeAsBack();
            RelativeLayout bottomBarWizard = (RelativeLayout) findViewById(R.id.nextPreviousWizard);
            bottomBarWizard.setVisibility(View.GONE);
            getSupportActionBar().setTitle(getString(R.string.add_teams));

            // From the feed search all teams, otherwise show the teams already added
            if (fromFeed) {
                // Search
                WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), "");
                lastSearch = searchTeam;
                AsyncTaskHelper.startMyTask(searchTeam);
            } else {
                // A plain launch shows the current favourites; typing then switches the list to
                // search results.
                showFavoriteTeams();
            }
        }

        final EditText searchTeam = (EditText) findViewById(R.id.editText_search);
        searchTeam.setTypeface(mFont);
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_buttons_search);
        // Alpha 25 of 255 makes the icon about 10% opaque, matching the player screen.
        searchIcon.setAlpha(25);
        searchTeam.setCompoundDrawablesWithIntrinsicBounds(null, null, searchIcon, null);
        searchTeam.setHint(getString(R.string.search_favourite_teams));

        // TextWatcher for know the user is typing.
        searchTeam.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In the wizard every change searches; otherwise an empty query shows the favourites again.
                if (fromWizard) {
                    // Search
                    WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), s.toString());
                    lastSearch = searchTeam;
                    AsyncTaskHelper.startMyTask(searchTeam);
                } else if (s.length() > 0) {
                    WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), s.toString());
                    lastSearch = searchTeam;
                    AsyncTaskHelper.startMyTask(searchTeam);
                } else if (s.length() == 0) {
                    // lastSearch is nulled before the favourites are drawn, so a pending answer
                    // cannot replace them afterwards.
                    lastSearch = null;
                    showFavoriteTeams();
                    hideKeyboard(searchTeam);
                } else {
                    teamsListView.setAdapter(null);
                }
            }
        });
        searchTeam.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searching already follows the text, so the search key only closes the keyboard;
                // returning true consumes it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchTeam);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Function for get our UserProfile and his favourite teams.
     */
    private void showFavoriteTeams() {
        // The profile is fetched fresh each time; a null team list leaves the list view showing
        // what it had.
        UserProfile userProfile = session.getUserProfile();
        ArrayList<Team> favoriteTeams = userProfile.favoriteTeams;
        if (favoriteTeams != null) {
            ArrayList<SearchItem> teamsArray = new ArrayList<SearchItem>();
            SearchItem newItem;

            // Convert each favourite into a search item for the adapter
            for (int i = 0; i < favoriteTeams.size(); i++) {
                newItem = new SearchItem(favoriteTeams.get(i).item_id, favoriteTeams.get(i).teamName, favoriteTeams.get(i).img, true, false);
                teamsArray.add(newItem);
            }
            // Show the favourites in the list
            searchAdapter = new SearchAdapter(AddTeamsActivity.this, layoutId, teamsArray, "TEAM");
            teamsListView.setAdapter(searchAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        // For a new user in the wizard the back key is swallowed and the screen stays open; other
        // wizard users return to the previous step with the current result.
        if (fromWizard) {
            if (!fromNewFacebookUser) {
                goToPreviousActivity();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Function for hide keyboard
     */
    private void hideKeyboard(EditText searchTeam) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTeam.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, a new user's Next on the players step returns RESULT_FIRST_USER; it is
        // stored in result and this screen finishes with it, so the code reaches whoever started
        // the wizard. RESULT_OK keeps this screen open.
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER) {
            result = resultCode;
            goToPreviousActivity();
        }
    }

    private void goToPreviousActivity() {
        // setResult must precede finish, or the caller would not see the stored code.
        setResult(result);
        finish();
    }

    /***************** Listeners *****************/
    private class WizardSearchTeamListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // An answer to earlier text, or to text cleared since, is dropped.
            if (method != lastSearch) {
                return;
            }
            // Status 1003 leads to invalidTokenGoToLogin; any other status goes through
            // getJSONObjectDataOrToastError, and a null result leaves the list untouched.
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode == 1003) {
                invalidTokenGoToLogin();
            } else {
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
                if (data != null) {
                    // Without a records array the list is cleared; with one, even an empty one, a
                    // fresh adapter replaces the old one.
                    JSONArray array = data.optJSONArray("records");
                    if (array != null) {
                        ArrayList<SearchItem> teamsArray = SearchItem.searchItems(array, true);
                        searchAdapter = new SearchAdapter(AddTeamsActivity.this, layoutId, teamsArray, "TEAM");
                        teamsListView.setAdapter(searchAdapter);
                    } else {
                        teamsListView.setAdapter(null);
                    }
                    if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
