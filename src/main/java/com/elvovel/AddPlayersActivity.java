/*
 * Lets the user search players and see their favourite players, either as a step of a profile
 * wizard or as a standalone screen. onCreate reads the intent extras and sets up either the
 * wizard's Next/Previous buttons or a back-style action bar, then wires a text watcher to the
 * search box. Each search builds a WizardSearchPlayer, stores it in lastSearch and runs it through
 * AsyncTaskHelper. WizardSearchPlayerListener fills the list only from the answer to that same
 * object. Outside the wizard, clearing the field clears lastSearch and showFavoritePlayers
 * rebuilds the list from the session's profile.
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

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.model.Player;
import com.elvovel.model.SearchItem;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPlayersActivity extends FanscupActivity {
    private ListView playersListView;
    /**
     * Row layout given to every SearchAdapter built here, for both favourites and search results.
     */
    private int layoutId = R.layout.search_item;
    /**
     * Replaced rather than updated on each refresh; it keeps the previous adapter when the list
     * view is set to null.
     */
    private SearchAdapter searchAdapter;
    /** The search started last, null once the favourites show: only its answer fills the list. */
    private Method lastSearch;
    /**
     * Code handed to setResult when the screen closes: RESULT_OK unless onActivityResult saw
     * RESULT_CANCELED or RESULT_FIRST_USER.
     */
    private int result = RESULT_OK;
    /**
     * Chooses the wizard buttons and an empty search at start, and makes every text change run a
     * search.
     */
    private boolean fromWizard;
    private Typeface mFont;
    /**
     * In the wizard this makes Next finish with RESULT_FIRST_USER instead of opening the login
     * step.
     */
    private boolean fromNewFacebookUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_players_teams, false);
        // Keeps the soft keyboard closed on entry so the list is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The regular face is the default; the wizard branch below replaces it with the bold face,
        // which the search box then also gets.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
        playersListView = (ListView) findViewById(R.id.list_teams_and_players);

        // Both extras default to false, so a launch without them gives the standalone screen.
        fromWizard = getIntent().getBooleanExtra("wizardProcessOn", false);
        fromNewFacebookUser = getIntent().getBooleanExtra("Facebook new user", false);

        if (fromWizard) {
            getSupportActionBar().setTitle(R.string.wizard_create_profile_steps);
            RelativeLayout previousButton = (RelativeLayout) findViewById(R.id.buttonBackWizard);
            previousButton.setVisibility(View.VISIBLE);

            // Icon font for the glyphs on the Next and Back icons; mFont becomes the bold face for
            // their labels.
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
                    // With the new-user flag set, the wizard ends here, and
                    // AddTeamsActivity.onActivityResult passes RESULT_FIRST_USER on to its own
                    // caller.
                    if (fromNewFacebookUser) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    } else {
                        // The login step's result returns to onActivityResult, which does not look
                        // at the 1103 request code.
                        Intent loginAndSignupIntent = new Intent(AddPlayersActivity.this, WizardLoginActivity.class);
                        loginAndSignupIntent.putExtra("wizardProcessOn", true);
                        startActivityForResult(loginAndSignupIntent, 1103);
                    }
                }
            });

            RelativeLayout backButton = (RelativeLayout) findViewById(R.id.buttonBackWizard);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same path as the back key in wizard mode, so the stored result reaches the
                    // teams step.
                    goToAddTeamsActivity();
                }
            });

            // Search for players
            WizardSearchPlayer searchPlayer = new WizardSearchPlayer(new WizardSearchPlayerListener(), "");
            lastSearch = searchPlayer;
            AsyncTaskHelper.startMyTask(searchPlayer);
        } else {
            // Outside the wizard the Next/Previous bar is hidden and the list starts with the
            // profile's favourites, not a search.
            showActionBarHomeAsBack();
            RelativeLayout bottomBarWizard = (RelativeLayout) findViewById(R.id.nextPreviousWizard);
            bottomBarWizard.setVisibility(View.GONE);
            getSupportActionBar().setTitle(getString(R.string.add_players));

            // Show the players already added
            showFavoritePlayers();
        }

        final EditText searchPlayers = (EditText) findViewById(R.id.editText_search);
        searchPlayers.setTypeface(mFont);
        // Alpha 25 of 255 leaves the search icon about 10% opaque, drawn at the right end of the
        // field.
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_buttons_search);
        searchIcon.setAlpha(25);
        searchPlayers.setCompoundDrawablesWithIntrinsicBounds(null, null, searchIcon, null);
        searchPlayers.setHint(getString(R.string.search_favourite_player));

        searchPlayers.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In the wizard every change searches; otherwise an empty query shows the favourites again.
                if (fromWizard) {
                    // Earlier requests keep running, but lastSearch now points at this one, so the
                    // listener drops their answers.
                    WizardSearchPlayer searchPlayer = new WizardSearchPlayer(new WizardSearchPlayerListener(), s.toString());
                    lastSearch = searchPlayer;
                    AsyncTaskHelper.startMyTask(searchPlayer);

                } else if (s.length() > 0) {
                    WizardSearchPlayer searchPlayer = new WizardSearchPlayer(new WizardSearchPlayerListener(), s.toString());
                    lastSearch = searchPlayer;
                    AsyncTaskHelper.startMyTask(searchPlayer);

                } else if (s.length() == 0) {
                    // Clearing lastSearch first means a search still in flight cannot overwrite
                    // the favourites when it answers.
                    lastSearch = null;
                    showFavoritePlayers();
                    hideKeyboard(searchPlayers);
                } else {
                    playersListView.setAdapter(null);
                }
            }
        });
        searchPlayers.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only closes the keyboard, because the search already ran as the
                // text changed. Other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchPlayers);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Function for get our UserProfile and his favourite players
     */
    private void showFavoritePlayers() {
        // The profile is read from the session on each call, so favourites added since are shown.
        // A null favourites list leaves the current adapter in place.
        UserProfile userProfile = session.getUserProfile();
        ArrayList<Player> favoritesPlayers = userProfile.favoritePlayers;
        if (favoritesPlayers != null) {
            ArrayList<SearchItem> teamsArray = new ArrayList<SearchItem>();
            SearchItem newItem;

            // Convert each favourite into a search item for the adapter
            for (int i = 0; i < favoritesPlayers.size(); i++) {
                // Rows keep the order of the profile's favourites list.
                newItem = new SearchItem(favoritesPlayers.get(i).item_id, favoritesPlayers.get(i).playerName, favoritesPlayers.get(i).img, true, false);
                teamsArray.add(newItem);
            }
            // Show the favourites in the list
            searchAdapter = new SearchAdapter(AddPlayersActivity.this, layoutId, teamsArray, "PLAYER");
            playersListView.setAdapter(searchAdapter);
        }
    }

    /**
     * Function for hide the keyboard.
     */
    private void hideKeyboard(EditText searchPlayers) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchPlayers.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // In the wizard, back finishes with the stored result instead of the default back
        // handling.
        if (fromWizard) {
            goToAddTeamsActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts. For example, if login returns RESULT_CANCELED, result becomes
        // RESULT_CANCELED and this screen closes with it, so the code moves up the chain;
        // RESULT_OK keeps the screen open.
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER) {
            result = resultCode;
            goToAddTeamsActivity();
        }
    }

    private void goToAddTeamsActivity() {
        // setResult comes before finish so the caller's onActivityResult receives result.
        setResult(result);
        finish();
    }

    /*********** Listener Classes **********/
    private class WizardSearchPlayerListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // An answer to earlier text, or to text cleared since, is dropped.
            if (method != lastSearch) {
                return;
            }
            // Status 1003 goes to invalidTokenGoToLogin before any data is read. Otherwise a null
            // data object leaves the list as it is.
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode == 1003) {
                invalidTokenGoToLogin();
            } else {
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
                if (data != null) {
                    // A missing records array clears the list, while a present one, even an empty
                    // one, builds a new adapter.
                    JSONArray array = data.optJSONArray("records");
                    if (array != null) {
                        ArrayList<SearchItem> searchPlayer = SearchItem.searchItems(array, true);
                        searchAdapter = new SearchAdapter(AddPlayersActivity.this, layoutId, searchPlayer, "PLAYER");
                        playersListView.setAdapter(searchAdapter);
                    } else {
                        playersListView.setAdapter(null);
                    }
                    if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                } 
            }
        }
    }
}
