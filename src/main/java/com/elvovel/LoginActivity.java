/*
 * Signs a user in either with a username and password or through the Facebook SDK, then loads the
 * user's profile before closing with a result. Both paths start an async request whose listener
 * stores the returned token and username in the shared session, may start a follow request for the
 * favorite team, and fetches the profile. GetDataProfileListener then calls onLogin, which
 * broadcasts "event-user-logged-in" and finishes. For new Facebook accounts the flow can pass
 * through a favorite-team wizard and a change-username dialog, and onLogin is then left to that
 * dialog's buttons. A static flag, set by the session status callback, links the opening of the
 * Facebook session to the later user-info callback that starts the server login.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.LoginButton.UserInfoChangedCallback;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.FBChangeUsername;
import com.elvovel.api.auth.FBCheckUsername;
import com.elvovel.api.auth.FBLogin;
import com.elvovel.api.auth.Login;
import com.elvovel.api.auth.RecoveryPassword;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.model.ModelItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

    /**
     * Uses members it does not declare, such as session, the action progress dialog helpers,
     * setButtonBackground and closeFacebookSession, which come from its superclass.
     */
    public class LoginActivity extends FanscupActivity {
    /**
     * Name offered in the change-username dialog. A Facebook login replaces it with the username
     * from the reply, and the wizard return for request 107 reuses it.
     */
    private String username = "User";
    /**
     * Holds the most recent change-username dialog. Each reopen replaces it, and
     * GetDataProfileListener checks whether it is showing to decide whether to call onLogin.
     */
    private AlertDialog dialogChangeUsername;
    private LoginButton loginFacebookButton;
    private Button loginFanscupButton;
    private LinearLayout registerButton;
    /**
     * Facebook SDK lifecycle helper. Each lifecycle method below forwards to it, and
     * onActivityResult hands it every request code the activity does not handle itself.
     */
    private UiLifecycleHelper uiHelper;
    private TextView recoverPass;
    private boolean fromRegister;
    private String emailFromRegister;
    /**
     * Static, so every instance shares it. onSessionStateChange sets it when the Facebook session
     * opens, and onUserInfoFetched checks it, so loginFacebook runs only after a session has
     * opened.
     */
    private static boolean fbLoggedIn = false;
    /**
     * Result handed to setResult by onLogin. It stays RESULT_CANCELED unless the Facebook new-user wizard
     * (request 107) returns another code.
     */
    private int result = RESULT_CANCELED;
    /**
     * When set, back and menu selection only show the logged-out message instead of leaving, and
     * no register controls are shown.
     */
    private boolean fromExternalLogout;
    private boolean fromMenu;
    /**
     * Holds the main login controls. It is hidden while a fragment occupies fragment_container.
     */
    private ViewGroup controlsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback field is initialised when the object is constructed, so it is already set
        // here. The helper gets savedInstanceState, matching the forwarding in
        // onSaveInstanceState.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.login, true);
        // Keeps the keyboard closed on entry, even when the username field is pre-filled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Typeface mFontItalic = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Italic.ttf");
        Typeface mFont = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Regular.ttf");
        Typeface mFontBold = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Bold.ttf");

        TextView ifYouAreUser = (TextView) findViewById(R.id.if_you_are_user);
        ifYouAreUser.setTypeface(mFontItalic);
        EditText userName = (EditText) findViewById(R.id.login_username);
        userName.setTypeface(mFont);
        EditText edtPas = (EditText) findViewById(R.id.login_password);
        edtPas.setTypeface(mFont);

        // These extras decide the entry route (registration, menu or external logout) and give an
        // email to pre-fill.
        fromRegister = getIntent().getBooleanExtra(
                "Extra from Register", false);
        fromMenu = getIntent().getBooleanExtra(
                "Extra login from menu", false);
        emailFromRegister = getIntent().getStringExtra(
                "Extra email from Register");
        fromExternalLogout = getIntent().getBooleanExtra(
                "Extra from external Log out", false);

        if (fromExternalLogout) {
            showLoggedOutMessage();
        }

        // Pre-fills the username field only with a non-empty email from registration, so after
        // signing up the user only types the password.
        if (fromRegister && emailFromRegister != null
                && !emailFromRegister.equalsIgnoreCase("")) {

            userName.setText(emailFromRegister);
        }

        closeFacebookSession();
        loginFacebookButton = (LoginButton) findViewById(R.id.login_button);
        // loginFacebook reads the email and birthday from the GraphUser, so these read permissions
        // are requested here.
        loginFacebookButton.setReadPermissions(Arrays.asList("email",
                "user_birthday"));
        loginFacebookButton
                .setUserInfoChangedCallback(new UserInfoChangedCallback() {
                    @Override
                    public void onUserInfoFetched(GraphUser user) {
                        // The flag is cleared only when loginFacebook returns normally. If it
                        // throws, for example on a malformed birthday, the flag stays
                        // set and a toast is shown.
                        if (fbLoggedIn) {
                            try {
                                loginFacebook(user);
                                fbLoggedIn = false;
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(getBaseContext(),
                                        getString(R.string.facebook_login_problem),
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });

        loginFanscupButton = (Button) findViewById(R.id.login_login);
        loginFanscupButton.setText(getString(R.string.login).toUpperCase(Locale.getDefault()));
        loginFanscupButton.setTypeface(mFontBold);
        setButtonBackground(loginFanscupButton, R.drawable.gray_button_shadow);
        loginFanscupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText username = (EditText) findViewById(R.id.login_username);
                EditText password = (EditText) findViewById(R.id.login_password);
                String uText = username.getText().toString();
                String pText = password.getText().toString();
                // The checks run in order, so a missing username is reported before a missing
                // password, and login is called only when both fields are non-empty.
                if (uText == null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.user_field_is_empty, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else if (uText.length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.user_field_is_empty, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else if (pText == null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.password_field_is_empty, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else if (pText.length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.password_field_is_empty, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    login(uText, pText);
                }
            }
        });

        recoverPass = (TextView) findViewById(R.id.forgotten_password);
        recoverPass.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Not cancelable, so the dialog closes only through its two buttons. Cancel does
                // nothing besides closing it.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setCancelable(false);
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();

                View layout = inflater.inflate(R.layout.recover_password_layout,
                        null);
                builder.setView(layout);
                final EditText usernameInput = (EditText) layout.findViewById(R.id.email);

                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });

                builder.setPositiveButton(getString(R.string.recover_pass),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String emailAddress = usernameInput.getText().toString();

                                // An empty address only shows a toast, and the dialog still
                                // closes. Otherwise the recovery request starts and
                                // RecoveryListener reports the outcome.
                                if (emailAddress == null || emailAddress.equalsIgnoreCase("")) {
                                    Toast toast = Toast.makeText(getBaseContext(),
                                            getString(R.string.email_field_is_empty),
                                            Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    RecoveryPassword recoveryPassword = new RecoveryPassword(
                                            new RecoveryListener(), emailAddress);
                                    AsyncTaskHelper.startMyTask(recoveryPassword);
                                }

                            }
                        });
                builder.setTitle(R.string.recover_pass);
                builder.create().show();
            }
        });

        // Register controls appear only on a plain entry, not after registration or an external
        // logout. From the menu, a continue-profile button opens RegisterActivity; otherwise a
        // register link opens the favorite-team wizard. Both results come back to
        // onActivityResult.
        if (!fromRegister && !fromExternalLogout) {

            findViewById(R.id.separator_register).setVisibility(View.VISIBLE);

            TextView newInFanscup = (TextView) findViewById(R.id.new_user_register);
            newInFanscup.setTypeface(mFontItalic);
            newInFanscup.setVisibility(View.VISIBLE);

            if (fromMenu) {
                Button button = (Button) findViewById(R.id.registerButton);
                button.setText(getString(R.string.wizard_complete_profile));
                button.setTypeface(mFontBold);
                button.setVisibility(View.VISIBLE);

                setButtonBackground(button, R.drawable.green_button_shadow);
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LoginActivity.this,
                                RegisterActivity.class);
                        intent.putExtra("Extra continue",
                                true);
                        startActivityForResult(intent,
                                105);
                    }
                });
            } else {

                TextView textFollow = (TextView) findViewById(R.id.follow_favourite_team);
                textFollow.setTypeface(mFontBold);
                textFollow.setVisibility(View.VISIBLE);

                registerButton = (LinearLayout) findViewById(R.id.login_register);
                registerButton.setVisibility(View.VISIBLE);
                registerButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(),
                                WizardFavoriteTeam.class);
                        startActivityForResult(intent, 1104);
                    }
                });
            }
        }

        controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);
        final FragmentManager fm = getSupportFragmentManager();
        // A fragment already in the container, as after the activity is recreated, means the main
        // controls start hidden.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            controlsContainer.setVisibility(View.GONE);
        }

        // Listen for changes in the back stack
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // The controls come back only when the last back stack entry is popped, not on
                // every change.
                if (fm.getBackStackEntryCount() == 0) {
                    // We're showing all the main controls
                    controlsContainer.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the Facebook helper sees the resume. It must stay paired with the onPause
        // and onDestroy forwarding below.
        uiHelper.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both register routes finish this screen with the child's code, but only when the child
        // returns RESULT_CANCELED or RESULT_FIRST_USER. With RESULT_OK or any other code, the
        // login screen stays open.
        if (requestCode == 105
                || requestCode == 1104) {
            if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER) {
                setResult(resultCode);
                finish();
            }

        } else if (requestCode == 107) {
            // Return from the wizard opened for a new Facebook account. The code is kept for
            // onLogin, then the username dialog opens and the profile fetch starts. Because the
            // dialog is showing when the profile arrives, the login completes only from the
            // dialog's buttons.
            result = resultCode;
            showChangeUsernameDialog(username, false);
            getProfileData(new GetDataProfileListener());
        } else {
            // All other codes go to the Facebook SDK, which needs them to complete its login or
            // dialog flows. dialogCallback only logs the outcome.
            uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After an external logout the selection is consumed and the logged-out message is shown
        // again.
        if (fromExternalLogout) {
            showLoggedOutMessage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    /** Called when the activity is about to be paused. */
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /** Called when the activity is about to be destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * The loggedIn parameter only decides success. The code handed to setResult is the field
     * result. On failure the Facebook session is closed and the activity stays open.
     */
    private void onLogin(boolean loggedIn) {

        if (loggedIn) {
            // Send broadcast to notify
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("event-user-logged-in"));
            setResult(this.result);
            finish();
        } else {
            closeFacebookSession();
        }

    }

    /**
     * Handles the reply to the username and password request started by login().
     */
    private class LoginListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // Replies that arrive after the activity has started finishing are ignored, so nothing
            // touches a closing screen.
            if (!isFinishing()) {
                hideActionProgressDialog();

                int statusCode = ResponseParser.getStatusCode(response);

                Login login = (Login) method;

                if (statusCode != 200) {
                    Toast toast = Toast.makeText(LoginActivity.this,
                            ResponseParser.getStatusCodeString(LoginActivity.this, statusCode),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // Any status other than 200 is a failure. Token and username are cleared so
                    // the session is not left half logged in, and onLogin(false) keeps the screen
                    // open.
                    session.setToken(null);
                    session.setUsername(null);
                    onLogin(false);

                } else {
                    JSONObject data = response.optJSONObject("data");
                    String token = data.optString("token");
                    // optString returns the text "null" when the token field holds JSON null, so
                    // that case becomes a real null before it is stored.
                    if (token.equals("null")) {
                        token = null;
                    }

                    session.setToken(token);
                    // The stored username is the one the user typed, taken from the Login request
                    // rather than from the response.
                    session.setUsername(login.getUsername());
                    session.setPhantomSession(false);

                    // Follow favorite team
                    if (session.hasFavoriteTeam()) {
                        // The favorite team picked before logging in is followed on the server.
                        // The request has no listener, so its reply is not checked, and the
                        // profile fetch does not wait for it.
                        ArrayList<ModelItem> items = new ArrayList<ModelItem>();
                        items.add(session.getFavoriteTeam());
                        InsertFollow insertFollow = new InsertFollow(null,
                                session.getToken(getBaseContext()), "TEAM", items);
                        AsyncTaskHelper.startMyTask(insertFollow);
                    }

                    // The login completes only in GetDataProfileListener, once the profile has
                    // loaded.
                    getProfileData(new GetDataProfileListener());

                }
            }

        }

    }

    /**
     * Shared by both login paths and by the wizard return. It settles the favorite team, stores
     * the profile and completes the login unless the username dialog is open.
     */
    private class GetDataProfileListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            if (!isFinishing()) {
                UserProfile profile = ResponseParser.getUserProfileOrToastError(
                        LoginActivity.this, response);

                Team favoriteTeam = profile.favoriteTeam;
                // Applies only to a real user whose profile carries a team object. A team without
                // item_id falls back to the session's default team. If there is no default team,
                // the favorite team is cleared and askForFavoriteTeam becomes true. A team with an
                // id is taken as is.
                if (session.isRealUserLoggedIn() && favoriteTeam != null) {
                    if (favoriteTeam.item_id == null) {

                        if (session.hasDefaultTeam()) {
                            session.setFavoriteTeam(session.getDefaultTeam());
                            askForFavoriteTeam = false;
                        } else {
                            session.setFavoriteTeam(null);
                            askForFavoriteTeam = true;
                        }
                    } else {
                        session.setFavoriteTeam(favoriteTeam);
                        askForFavoriteTeam = false;
                    }

                    // The flag is saved under "Ask for favorite team" in the private
                    // "PreferencesForDialogs" file. commit writes it before returning.
                    SharedPreferences settings = getSharedPreferences("PreferencesForDialogs",
                            MODE_PRIVATE);
                    settings.edit()
                            .putBoolean("Ask for favorite team", askForFavoriteTeam)
                            .commit();
                }

                // Avatar and profile are stored on every non-finishing reply, whatever the
                // favorite-team outcome.
                session.setUserAvatar(profile.userPathPhoto);
                session.setUserProfile(profile);

                // While the change-username dialog is open, its buttons and requests call onLogin,
                // so finishing here would close the screen under the dialog.
                if (dialogChangeUsername != null && dialogChangeUsername.isShowing()) {
                    // We show the dialog but we don't call onLogin
                } else {
                    onLogin(true);
                }
                stopGoingToReLogin = false;
            }
        }
    }

    /**
     * Does nothing while an action progress dialog is up, so a second tap cannot start a second
     * request. LoginListener hides the dialog when the reply arrives.
     */
    protected void login(String username, String password) {
        if (!isActionProgressDialog() && username != null && password != null) {

            showActionProgressDialog(null);

            Login login = new Login(new LoginListener(), username, password);
            AsyncTaskHelper.startMyTask(login);
        }
    }

    protected void loginFacebook(GraphUser fbUser) {
        // Uses the same guard as login, and a null user does nothing. This runs from
        // onUserInfoFetched, whose catch turns a parse failure below into a toast.
        if (!isActionProgressDialog() && fbUser != null) {
            session.getCurrentSiteId();

            showActionProgressDialog(null);

            String fbId = fbUser.getId();
            String name = fbUser.getFirstName();
            String surname = fbUser.getLastName();
            String email = (String) fbUser.getProperty("email");

            // Gender is sent as 2 for "female" and as 1 for anything else, including a missing
            // value, which defaults to "male".
            String fbGender = (String) fbUser.getProperty("gender");
            fbGender = fbGender != null ? fbGender : "male";
            int gender = fbGender.equals("female") ? 2 : 1;
            // Facebook birthday format is MM/DD/YYYY, or MM/DD when the year is hidden, or none at
            // all; a part not given is sent as 0
            String[] date = fbUser.getBirthday() != null ? fbUser.getBirthday().split("/") : new String[0];
            // Example: "03/15/1990" splits into three parts, giving month 3, day 15 and year 1990.
            // "03/15" gives the same day and month with year 0, and no birthday gives zeros for
            // all three.
            int day = date.length > 1 ? Integer.parseInt(date[1]) : 0;

            int month = date.length > 1 ? Integer.parseInt(date[0]) : 0;

            int year = date.length > 2 ? Integer.parseInt(date[2]) : 0;
            // The Facebook access token sent to the server is read from the SDK's active session.
            Session s = Session.getActiveSession();
            String fbToken = s.getAccessToken();

            // Team sent with the login: the config_siteId string when a default team exists,
            // otherwise the favorite team's item_id, otherwise "0".
            String favoriteTeam = session.hasDefaultTeam() ? FanscupApplication
                    .getContext().getResources()
                    .getString(R.string.config_siteId) : session
                    .hasFavoriteTeam() ? session.getFavoriteTeam().item_id : "0";

            FBLogin loginFB = new FBLogin(fbId, fbToken, name, surname, email, gender,
                    day, month, year, favoriteTeam,
                    new LoginFBListener());
            AsyncTaskHelper.startMyTask(loginFB);

        }
    }

    /**
     * Handles the Facebook login reply. On success it stores the session, and for a new account it
     * may go through the wizard or the username dialog before the profile fetch.
     */
    private class LoginFBListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {

            if (!isFinishing()) {

                hideActionProgressDialog();

                int statusCode = ResponseParser.getStatusCode(response);

                // Failure handling mirrors LoginListener: token and username are cleared and the
                // screen stays open.
                if (statusCode != 200) {
                    Toast.makeText(LoginActivity.this,
                            ResponseParser.getStatusCodeString(LoginActivity.this, statusCode),
                            Toast.LENGTH_LONG).show();

                    session.setToken(null);
                    session.setUsername(null);
                    onLogin(false);
                } else {

                    JSONObject data = ResponseParser.getJSONObjectDataOrToastError(
                            LoginActivity.this, response);

                    // A 200 reply without a readable data object counts as a failure. Only the
                    // token is cleared on this branch.
                    if (data == null) {
                        // Something went wrong
                        session.setToken(null);
                        onLogin(false);
                    } else {

                        String token = data.optString("token");
                        // An empty token and JSON null both count as a failure.
                        if (token.equals("null") || token.isEmpty()) {
                            // something went wrong
                            session.setToken(null);
                            session.setUsername(null);
                            onLogin(false);
                        } else {
                            // Kept in the field so the wizard return for request 107 can offer
                            // this name in the username dialog.
                            username = data.optString("username");
                            int newUser = data.optInt("new_user");

                            session.setToken(token);
                            session.setUsername(username);
                            session.setPhantomSession(false);
                            // new_user 1 marks a freshly created account. Without a default team,
                            // the wizard opens and this listener returns, which leaves the profile
                            // fetch to onActivityResult and skips the follow request. With a
                            // default team, that team becomes the favorite, the username dialog
                            // opens, and the code below still runs.
                            if (newUser == 1) {
                                if (!session.hasDefaultTeam()) {
                                    Intent intent = new Intent(getBaseContext(),
                                            WizardFavoriteTeam.class);
                                    intent.putExtra(
                                            "Facebook new user",
                                            true);
                                    startActivityForResult(intent,
                                            107);
                                    return;
                                } else {
                                    session.setFavoriteTeam(session.getDefaultTeam());

                                }
                                showChangeUsernameDialog(username, false);
                            }

                            // Follow favorite team
                            if (session.hasFavoriteTeam()) {
                                ArrayList<ModelItem> items = new ArrayList<ModelItem>();
                                items.add(session.getFavoriteTeam());
                                InsertFollow insertFollow = new InsertFollow(null,
                                        session.getToken(getBaseContext()), "TEAM",
                                        items);
                                AsyncTaskHelper.startMyTask(insertFollow);
                            }
                            // If the username dialog opened above is still showing when the
                            // profile reply arrives, GetDataProfileListener leaves completing the
                            // login to the dialog.
                            getProfileData(new GetDataProfileListener());
                        }

                    }

                }
            }

        }
    }

    /**
     * isTaken only picks the title: false shows change_username_title, true shows
     * change_username_message. The dialog cannot be cancelled, so the user either submits a name
     * or skips, and skipping completes the login at once. A button press closes the dialog, so
     * each retry builds a new one.
     */
    private void showChangeUsernameDialog(final String tmpUsername, boolean isTaken) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(tmpUsername);
        builder.setTitle(!isTaken ? R.string.change_username_title : R.string.change_username_message);
        builder.setView(input);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog shows while the name is checked and changed. Every answer
                // hides it, and a failure opens the dialog again.
                final String newUsername = input.getText().toString();
                // Names must have 3 to 14 characters. For example, "ab" or a 15-character name
                // shows the toast and reopens the dialog with the earlier name and the taken
                // title.
                if (newUsername.length() < 3
                        || newUsername.length() > 14) {
                    String text = String.format(getResources()
                            .getString(
                                    R.string.nickname_length_should_be_between_int_and_int_characters),
                            3,
                            14);
                    Toast toast = Toast.makeText(getBaseContext(), text,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    showChangeUsernameDialog(tmpUsername, true);
                } else {
                    showActionProgressDialog(null);
                    // Availability is checked first. Only username_ok equal to 1 goes on to
                    // changeUserName; any other value reopens the dialog with the new name and the
                    // taken title.
                    FBCheckUsername checkUsername = new FBCheckUsername(newUsername,
                            new Method.OnMethodResponseListener() {

                                @Override
                                public void onMethodResponse(Method method,
                                        JSONObject jObject) {
                                    hideActionProgressDialog();

                                    int statusCode = ResponseParser.getStatusCode(jObject);
                                    if (statusCode == 200) {
                                        JSONObject data = ResponseParser.getJSONObjectDataOrToastError(
                                                LoginActivity.this, jObject);

                                        if (data == null) {
                                            // A 200 reply whose data cannot be read completes the
                                            // login with the current username.
                                            onLogin(true);
                                        } else {

                                            int usernameOk = data.optInt("username_ok");
                                            if (usernameOk == 1) {
                                                changeUserName(newUsername);
                                            } else {
                                                Toast toast = Toast.makeText(
                                                        getBaseContext(),
                                                        getString(R.string.change_username_message),
                                                        Toast.LENGTH_LONG);
                                                toast.setGravity(
                                                        Gravity.CENTER_VERTICAL,
                                                        0, 0);
                                                toast.show();

                                                showChangeUsernameDialog(newUsername, true);
                                            }
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(
                                                getBaseContext(),
                                                ResponseParser.getStatusCodeString(
                                                        getBaseContext(),
                                                        statusCode),
                                                Toast.LENGTH_LONG);
                                        toast.setGravity(
                                                Gravity.CENTER_VERTICAL,
                                                0, 0);
                                        toast.show();
                                        // A failed request reopens the dialog with the normal
                                        // title and the rejected name pre-filled, so the user can
                                        // retry.
                                        showChangeUsernameDialog(newUsername, false);
                                    }

                                }
                            });
                    AsyncTaskHelper.startMyTask(checkUsername);
                }

            }
        });
        builder.setNegativeButton(R.string.skip_step,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLogin(true);
                    }
                });
        dialogChangeUsername = builder.show();

    }

    /**
     * Sends the rename with the current session token. Its listener either completes the login or
     * reopens the username dialog, so the dialog loop ends only in onLogin(true).
     */
    private void changeUserName(final String newUsername) {
        FBChangeUsername fbChangeUsername = new FBChangeUsername(session.getToken(getBaseContext()),
                newUsername, new Method.OnMethodResponseListener() {

                    @Override
                    public void onMethodResponse(Method method, JSONObject jObject) {
                        hideActionProgressDialog();

                        int statusCode = ResponseParser.getStatusCode(jObject);
                        if (statusCode == 200) {
                            JSONObject data = ResponseParser.getJSONObjectDataOrToastError(
                                    LoginActivity.this, jObject);

                            if (data == null) {
                                // No error, no changes done
                                onLogin(true);
                            } else {

                                int changed = data.optInt("name_change");

                                if (changed == 1) {
                                    UserProfile userProfile = session
                                            .getUserProfile();
                                    // The cached profile, the session username and the token from
                                    // the reply are all updated, so later requests use the renamed
                                    // account.
                                    userProfile.userName = newUsername;
                                    session.setUserProfile(userProfile);
                                    session.setUsername(newUsername);
                                    session.setToken(data.optString("token"));
                                    onLogin(true);
                                } else {
                                    // Any name_change other than 1 means the rename did not
                                    // happen, and the dialog reopens with the taken title.
                                    showChangeUsernameDialog(newUsername, true);
                                }
                            }

                        } else {
                            Toast toast = Toast.makeText(getBaseContext(),
                                    ResponseParser.getStatusCodeString(
                                            getBaseContext(),
                                            statusCode), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            showChangeUsernameDialog(newUsername, false);
                        }

                    }
                });
        AsyncTaskHelper.startMyTask(fbChangeUsername);
    }

    /**
     * OK is its only button and it only dismisses the dialog, so the user stays on this screen.
     */
    private void showLoggedOutMessage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.external_logout)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Just dismiss
                            }
                        })
                .show();
    }

    /**
     * Maps the status to one of two fixed messages: 200 gives mail_with_pass and every other code
     * gives mail_doesnt_exist. No toast appears when getStatusCodeString returns null.
     */
    private class RecoveryListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {

            int statusCode = ResponseParser.getStatusCode(response);
            String statusString = ResponseParser.getStatusCodeString(
                    LoginActivity.this, statusCode);

            if (statusString != null) {
                if (statusCode == 200) {
                    statusString = getString(R.string.mail_with_pass);
                } else {
                    statusString = getString(R.string.mail_doesnt_exist);

                }
                Toast toast = Toast.makeText(getBaseContext(), statusString,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

            }

        }

    }

    /**
     * Receives Facebook session changes through uiHelper and passes them to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Only logs the outcome of Facebook dialog results that onActivityResult hands back through
     * uiHelper.
     */
    private com.facebook.widget.FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d("Fanscup", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d("Fanscup", "Success!");
        }
    };

    private void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
        // Only the opened state matters: it sets fbLoggedIn, so the next user-info callback runs
        // loginFacebook. The closed branch does nothing.
        if (state.isOpened()) {
            fbLoggedIn = true;
        } else if (state.isClosed()) {
        }
    }

    @Override
    public void onBackPressed() {
        // After an external logout, back cannot leave this screen. Otherwise the screen closes
        // with RESULT_OK, unlike the register routes, which pass on the child's code.
        if (fromExternalLogout) {
            showLoggedOutMessage();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

}
