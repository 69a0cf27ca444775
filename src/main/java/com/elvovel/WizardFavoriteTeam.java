/*
 * Lets the user pick a favorite team from a server-backed search list during a setup wizard, then
 * move on. Each change to the search text starts a WizardSearchTeams request, and
 * WizardSearchTeamListener shows only the answer to the request stored in lastSearch, through a
 * new SearchFavoriteAdapter. Next reads the favorite team from the shared session. With a token,
 * it follows that team through InsertFollow, and a successful follow then sends two
 * SetTeamNotification requests. It also adds the team to the user profile, then opens
 * WizardAddTeamsActivity, or, when oldUser is set, broadcasts a login event and opens
 * HomeActivity. Back clears the choice and finishes with the stored result code.
 */
package com.elvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.ModelItem;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchFavoriteAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WizardFavoriteTeam extends FanscupActivity {

    /**
     * Row layout handed to each SearchFavoriteAdapter built when a search answer arrives.
     */
    private int layoutId = R.layout.search_item;
    private ListView teamsListView;
    /**
     * Null until the first accepted answer that has "records"; after that it is replaced by a new
     * adapter for each such answer.
     */
    private SearchFavoriteAdapter searchAdapter;
    /**
     * Code passed to setResult when leaving backwards. It starts as RESULT_OK and takes the next
     * step's code when that step returns RESULT_CANCELED or RESULT_FIRST_USER, so the earlier
     * screen sees the same outcome.
     */
    private int result = RESULT_OK;
    private LinearLayout headerLayout;
    private Typeface mFont;
    /**
     * When true, the back button is hidden, the back key does nothing and the request code becomes
     * 107.
     */
    private boolean fromNewFacebookUser;
    /**
     * Set from the "Favorite extra" extra. False makes Next continue to WizardAddTeamsActivity;
     * true makes it skip duplicates and go to HomeActivity.
     */
    private boolean oldUser = false;
    private Typeface mFontRobotoCondensedLightItalic;
    private Typeface mFontRobotoMedium;
    /**
     * Request code for starting WizardAddTeamsActivity; onActivityResult never compares it.
     */
    private int requestCode = 1101;
    /**
     * updateNextButton checks this for null because it is only assigned partway through onCreate.
     */
    private TextView nextText;
    /** The search started last: only its answer fills the list. */
    private Method lastSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_players_teams, false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Extras are null when the activity is started without any, and then oldUser stays false.
        Bundle extras = getIntent().getExtras();
 
        if (extras != null) {
            oldUser = extras.getBoolean("Favorite extra", false);
        }
        if (mFont == null)
            mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        if (mFontRobotoCondensedLightItalic == null)
            mFontRobotoCondensedLightItalic = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
        if (mFontRobotoMedium == null)
            mFontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        
        teamsListView = (ListView) findViewById(R.id.list_teams_and_players);

        fromNewFacebookUser = getIntent().getBooleanExtra("Facebook new user",false);

        if(fromNewFacebookUser)
        	requestCode = 107;
        
        RelativeLayout buttonBack = ((RelativeLayout)findViewById(R.id.buttonBackWizard));
        buttonBack.setVisibility(View.VISIBLE);

        headerLayout = (LinearLayout) findViewById(R.id.favorites_header);
        headerLayout.setVisibility(View.VISIBLE);
        
        TextView whatFavorite = (TextView) findViewById(R.id.what_is_your_favorite_team);
        whatFavorite.setTypeface(mFontRobotoCondensedLightItalic);
        
        TextView participate = (TextView) findViewById(R.id.participate_in_your_team);
        participate.setTypeface(mFontRobotoMedium);

        Typeface fansicon = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");

        // From here on mFont is the bold face, and the next label, back label and search field use
        // it.
        mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        
        nextText = (TextView) findViewById(R.id.next_text);
        nextText.setTypeface(mFont);
        // Sets the label once here; mFavoriteChanged sets it again on each "Favourite teams or
        // players changed" broadcast.
        updateNextButton();
        TextView nextImage = (TextView) findViewById(R.id.next_image);
        nextImage.setTypeface(fansicon);
        nextImage.setText("\ue827");

        TextView backText = (TextView) findViewById(R.id.back_text);
        backText.setTypeface(mFont);
        backText.setText( getString(R.string.previous).toUpperCase());
        TextView backImage = (TextView) findViewById(R.id.back_image);
        backImage.setTypeface(fansicon);
        backImage.setText("\ue828");
        
        final RelativeLayout buttonNext = (RelativeLayout) findViewById(R.id.buttonNextWizard);
        buttonNext.setVisibility(View.VISIBLE);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is blocked with a toast until the session holds a favorite team.
                if (!session.hasFavoriteTeam()) {
                    Toast.makeText(getBaseContext(), getString(R.string.must_choose_a_team), Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences dialogPrefs = WizardFavoriteTeam.this.getSharedPreferences("PreferencesForDialogs", WizardFavoriteTeam.MODE_PRIVATE);
                    // commit writes synchronously, so the stored flag is saved before this screen
                    // navigates away. The static flag below clears the same setting for the
                    // running process.
                    dialogPrefs.edit().putBoolean("Ask for favorite team", false).commit();
                    FanscupActivity.askForFavoriteTeam = false;
                    UserProfile userProfile = session.getUserProfile();
                    // The profile list may be null, so it is created here so the add below cannot
                    // fail.
                    if (userProfile.favoriteTeams == null)
                        userProfile.favoriteTeams = new ArrayList<>();
                    boolean alreadyHere = false;
                    // The chosen team is read before the follow request starts and is set back
                    // into the session afterwards.
                    Team favoriteTeam = session.getFavoriteTeam();
                    // A new user's team is added with no duplicate check, so a team already in
                    // favoriteTeams would be added again.
                    if (!oldUser) {
                        if (session.hasFavoriteTeam()) {
                            // The follow request goes out only when a token exists. Without one,
                            // the team is still added to the local profile. The 1 is carried to
                            // SetTeamNotification once the follow returns 200.
                            if (session.getToken(getBaseContext()) != null) {
                                ArrayList<ModelItem> champs = new ArrayList<>();
                                champs.add(session.getFavoriteTeam());
                                Method.OnMethodResponseListener followTeamListener = new FollowTeamListener(session.getFavoriteTeam().item_id, 1);
                                InsertFollow follow = new InsertFollow(followTeamListener, session.getToken(getBaseContext()), "TEAM", champs);
                                AsyncTaskHelper.startMyTask(follow);
                            }
                            session.setFavoriteTeam(favoriteTeam);
                            userProfile.favoriteTeams.add(session.getFavoriteTeam());
                            session.setUserProfile(userProfile);
                        }

                        Intent intent = new Intent(WizardFavoriteTeam.this, WizardAddTeamsActivity.class);
                        intent.putExtra("wizardProcessOn", true);
                        intent.putExtra("Facebook new user", fromNewFacebookUser);
                        startActivityForResult(intent, requestCode);
                    } else {
                        // Ids are compared ignoring case, and the loop always runs to the end. Any
                        // match means no follow request and no second copy in the list.
                        for (int i = 0; i < userProfile.favoriteTeams.size(); i++) {
                            if (userProfile.favoriteTeams.get(i).item_id.equalsIgnoreCase(session.getFavoriteTeam().item_id)) {
                                alreadyHere = true;
                            }
                        }
                        if (!alreadyHere) {
                            if (session.hasFavoriteTeam()) {
                                if (session.getToken(getBaseContext()) != null) {
                                    ArrayList<ModelItem> champs = new ArrayList<>();
                                    champs.add(session.getFavoriteTeam());
                                    Method.OnMethodResponseListener followTeamListener = new FollowTeamListener(session.getFavoriteTeam().item_id, 1);
                                    InsertFollow follow = new InsertFollow(followTeamListener, session.getToken(getBaseContext()), "TEAM", champs);
                                    AsyncTaskHelper.startMyTask(follow);
                                }
                                session.setFavoriteTeam(favoriteTeam);
                                userProfile.favoriteTeams.add(session.getFavoriteTeam());
                                session.setUserProfile(userProfile);
                            }
                        }
                        // Sent before showFeed, which starts HomeActivity and finishes this
                        // screen.
                        LocalBroadcastManager.getInstance(WizardFavoriteTeam.this).sendBroadcast(new Intent("event-user-logged-in"));

                        showFeed();
                        finish();
                    }
                }
            }
        });

        RelativeLayout buttonBackWizard = (RelativeLayout) findViewById(R.id.buttonBackWizard);
        // The back button shows only when neither fromNewFacebookUser nor oldUser is set; the
        // check below hides it for oldUser.
        if (!fromNewFacebookUser) {
            buttonBackWizard.setVisibility(View.VISIBLE);
            buttonBackWizard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FanscupActivity.askForFavoriteTeam = true;
                    // Clearing the session choice means Next is refused on a later visit until a
                    // team is picked again.
                    session.setFavoriteTeam(null);
                    goToPreviousActivity();
                }
            });
        } else {
            buttonBackWizard.setVisibility(View.GONE);
        }

        if (oldUser) {
            buttonBackWizard.setVisibility(View.GONE);
        }
        // Searching with empty text fills the list before any typing. lastSearch is set before the
        // start, so the listener accepts this answer.
        WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), "");
        lastSearch = searchTeam;
        AsyncTaskHelper.startMyTask(searchTeam);
        EditText searchText = (EditText) findViewById(R.id.editText_search);

        searchText.setTypeface(mFont);
        Drawable dl = getResources().getDrawable(R.drawable.ic_buttons_search);
        // An alpha of 25 out of 255 makes the search icon faint.
        dl.setAlpha(25);
        searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, dl, null);

        searchText.setHint(getString(R.string.search_favourite_team));
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Returning false leaves key handling to the EditText.
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new search. Responses may arrive out of order, and only the
                // answer to the last one sets the list.
                WizardSearchTeams searchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), s.toString());
                lastSearch = searchTeam;
                AsyncTaskHelper.startMyTask(searchTeam);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action hides the keyboard and reports the event handled. Other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchText);
                    handled = true;
                }
                return handled;
            }

        });
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field hides the header; hideKeyboard shows it again.
                hideHeader();
            }
        });
        // Registered once per onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFavoriteChanged,
                new IntentFilter("Favourite teams or players changed"));
    }

    /**
     * Sends goal and news notification settings for one team page as two separate async requests,
     * so they may finish in either order. The device token comes from the session, and the device
     * id from TelephonyManager, falling back to ANDROID_ID. Each value still missing is replaced
     * with "dummyToken" so both requests always get a value. It runs only after a follow returns
     * 200.
     */
    private void sendGoalNotificationTeamConfig(String pageFanscupId, int sendNotification) {

    	String token = Session.getInstance().getDeviceToken();
    	String deviceId = null;
    	
    	TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	if(telephonyManager != null) deviceId = telephonyManager.getDeviceId();
    	
    	if (token == null) token = "dummyToken";
    	
    	if (deviceId == null)
    	{
    		deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    		
    		if (deviceId == null) deviceId = "dummyToken"; 
    	}

    	// Goal notifications first, then news notifications
    	SetTeamNotification setGoalNotification = new SetTeamNotification(new SetGoalNotificationTeamListener(), 
    			Session.getInstance().getToken(getBaseContext()), token, deviceId, pageFanscupId, sendNotification, false);
    	
    	AsyncTaskHelper.startMyTask(setGoalNotification);
    	
    	SetTeamNotification setNewsNotification = new SetTeamNotification(new SetGoalNotificationTeamListener(), 
    			Session.getInstance().getToken(getBaseContext()), token, deviceId, pageFanscupId, sendNotification, true);
    	AsyncTaskHelper.startMyTask(setNewsNotification);
    	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the receiver would keep this
        // finished activity reachable and keep calling updateNextButton.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavoriteChanged);
    }

    private BroadcastReceiver mFavoriteChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNextButton();
        }
    };

    private void showHeader() {

        headerLayout.setVisibility(View.VISIBLE);


    }

    private void hideHeader() {

            headerLayout.setVisibility(View.GONE);

    }

    /**
     * Runs from onCreate and on every favorites-changed broadcast; both branches set the same
     * upper-case "next" text.
     */
    private void updateNextButton() {
        if (nextText != null) {
            if (session.hasFavoriteTeam()) {
                nextText.setText(getString(R.string.next).toUpperCase());
            } else {
                nextText.setText(getString(R.string.next).toUpperCase());
            }
        }
    }

    /**
     * Opens HomeActivity with no transition animation and "Pending notifications" set to false,
     * then closes this screen.
     */
    private void showFeed() {
        Intent feed = new Intent(this, HomeActivity.class);
        feed.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        feed.putExtra("Pending notifications",false);
        startActivity(feed);
        finish();
    }

    /**
     * Hides the soft keyboard for the search field's window and brings the header back, undoing
     * hideHeader.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        showHeader();
    }

    /**
     * Holds the team id and notification flag until the follow answer arrives. On 200 it
     * broadcasts "event-teams-changed" and sends the notification settings. On any other status it
     * shows a toast with the mapped message.
     */
    private class FollowTeamListener implements Method.OnMethodResponseListener {

        private String pageFanscupId;
        private int sendNotification;

		public FollowTeamListener(String fanscupPageId, int sendNotification) {

            super();
            this.pageFanscupId = fanscupPageId;
            this.sendNotification = sendNotification;
        }

        @Override
        public void onMethodResponse(Method method, JSONObject data) {

            int statusCode = ResponseParser.getStatusCode(data);

            // If getBaseContext returns null, the answer is dropped, with no toast, broadcast or
            // notification request.
            if (getBaseContext() != null) {

                if (statusCode != 200) // error
                    Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), statusCode), Toast.LENGTH_LONG).show();

                else {

                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("event-teams-changed"));
                    sendGoalNotificationTeamConfig(pageFanscupId, sendNotification);
                }

            }

        }

    }

    /**
     * Shared by the goal and news requests; it only logs the status and changes no UI or state.
     */
    private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject data) {

        	int statusCode = ResponseParser.getStatusCode(data);
        	
            if (statusCode != 200) // error
            {
				Log.d("SearchAdapter", "Notification config send failed with ERROR code: " + statusCode);
            }
            else
            {
                Log.d("SearchAdapter", "Notification config send OK");
            }
        }

    }

    /**
     * For fromNewFacebookUser the back key is swallowed, so Next is the only way forward.
     */
    @Override
    public void onBackPressed() {
        if (!fromNewFacebookUser) {
            goToPreviousActivity();
        }
    }

    /**
     * requestCode is not checked. A returned RESULT_CANCELED or RESULT_FIRST_USER closes this
     * screen with that code; any other code, including RESULT_OK, leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER) {
            result = resultCode;
            goToPreviousActivity();
        }
    }

    private void goToPreviousActivity() {
        // result is RESULT_OK unless onActivityResult replaced it.
        setResult(result);
        finish();
    }

    /**
     * Handles search answers. Ones that are not for lastSearch are ignored, status 1003 goes to
     * login, and otherwise the list is rebuilt from the "records" array.
     */
    private class WizardSearchTeamListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // An answer to earlier text is dropped.
            if (method != lastSearch) {
                return;
            }
            // 1003: invalid token
            if (ResponseParser.getStatusCode(response) == 1003) {

                invalidTokenGoToLogin();

            } else {

                // A null result leaves the list as it is.
                JSONObject jsonSearchItemsRewrite = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);

                if (jsonSearchItemsRewrite != null) {

                    JSONArray jsonSearchItems = jsonSearchItemsRewrite.optJSONArray("records");

                    if (jsonSearchItems != null) {

                        // Each accepted answer gets a brand-new adapter instead of refreshing the
                        // old one in place.
                        ArrayList<SearchItem> searchItems = SearchItem.searchItems(jsonSearchItems, true);
                        searchAdapter = new SearchFavoriteAdapter(WizardFavoriteTeam.this, layoutId, searchItems);
                        teamsListView.setAdapter(searchAdapter);
                    } else {
                        // An answer without "records" empties the list, while searchAdapter still
                        // refers to the previous adapter.
                        teamsListView.setAdapter(null);
                    }

                    // The null check covers the case where no answer with records has arrived yet.
                    if(searchAdapter!=null)
                        searchAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
