/*
 * Runs an account sign-up screen. register() checks the form, then sends a Signup request.
 * SignupListener handles the reply. If sign-up fails, it shows an error dialog, which for one
 * status offers password recovery or the login screen. If it succeeds, it logs in with the new
 * nick and password. LoginListener then stores the session token and loads the profile.
 * GetDataProfileListener puts the previously held favorite teams and players back on that profile
 * and sends follow requests for them. A final OK dialog closes the activity with the sign-up token
 * as the result.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.Login;
import com.elvovel.api.auth.RecoveryPassword;
import com.elvovel.api.auth.Signup;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends FanscupActivity {

    /**
     * The pattern names lowercase letters and ignores case, so an address typed with capitals
     * passes isEmail too.
     */
    private static final Pattern RFC2822 = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
            Pattern.CASE_INSENSITIVE
    );

    private EditText nameEditText;
    private EditText surnameEditText;
    private EditText nickEditText;
    private EditText emailEditText;
    private EditText email2EditText;
    private EditText password1EditText;
    private EditText password2EditText;
    private RadioGroup genderRadioGroup;
    private DatePicker birthdayDatePicker;

    private TextView acceptTerms;

    private String siteId;

    private boolean completeProcess=false;
    public boolean isEmail(String email) {
        if (email == null) {
            return false;
        }
        return RFC2822.matcher(email).matches();
    }
    /**
     * The single button has an empty handler, so pressing it just closes the dialog.
     */
    public void showErrorAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.registration_error)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }
    /**
     * The checks run in a fixed order and stop at the first failure. Each failing field gets
     * focus, a shake animation and an alert. Only when every check passes is a request started.
     */
    public void register() {
        // While isActionProgressDialog() is true, a tap does nothing, so a pending request is
        // never sent twice.
        if (isActionProgressDialog()) return;
        String name = nameEditText.getText().toString();
        if (name.length() == 0) {
            nameEditText.requestFocus();
            nameEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            showErrorAlert(getResources().getString(R.string.name_is_empty));
            return;
        }

        String surname = surnameEditText.getText().toString();
        if (surname.length() == 0) {
            showErrorAlert(getResources().getString(R.string.surname_is_empty));
            surnameEditText.requestFocus();
            surnameEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }

        String nick = nickEditText.getText().toString();
        if (nick.length() == 0) {
            showErrorAlert(getResources().getString(R.string.nickname_is_empty));
            nickEditText.requestFocus();
            nickEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }

        // Bounds are inclusive. A 2-character nick fails and a 14-character nick passes. The same
        // numbers fill the placeholders of the message.
        if (nick.length() < 3 || nick.length() > 14) {
            showErrorAlert(String.format(getResources().getString(
                    R.string.nickname_length_should_be_between_int_and_int_characters),
                            3, 14));
            nickEditText.requestFocus();
            nickEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }

        String email = emailEditText.getText().toString();
        if (!isEmail(email)) {
            showErrorAlert(getResources().getString(R.string.invalid_email));
            emailEditText.requestFocus();
            emailEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }

        String email2 = email2EditText.getText().toString();
        if (!email2.equals(email)) {
            showErrorAlert(getResources().getString(R.string.emails_are_different));
            email2EditText.requestFocus();
            email2EditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        String password1 = password1EditText.getText().toString();
        int passLen = password1.length();
        // The password length must be 6 to 14 inclusive. Only the first field is measured; the
        // second must then equal it exactly.
        if (passLen < 6 || passLen > 14) {
            showErrorAlert(String.format(getResources().getString(
                    R.string.password_length_should_be_between_int_and_int_characters),
                            6, 14));
            password1EditText.requestFocus();
            password1EditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        String password2 = password2EditText.getText().toString();
        if (!password2.equals(password1)) {
            showErrorAlert(getResources().getString(R.string.passwords_are_different));
            password2EditText.requestFocus();
            password2EditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        Signup.Gender gender;

        // If neither radio button is checked, the method returns with no alert and no request.
        int checkedId = genderRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.male) {
            gender = Signup.Gender.MALE;
        } else if (checkedId == R.id.female) {
            gender = Signup.Gender.FEMALE;
        } else {
            return;
        }
        int day = birthdayDatePicker.getDayOfMonth();
        // DatePicker months start at zero, so January comes back as 0 and is sent as 1.
        int month = birthdayDatePicker.getMonth() + 1;
        int year = birthdayDatePicker.getYear();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // Day 5, month 0, year 2000 becomes "5-1-2000". The lenient parse accepts single
            // digits and gives midnight on that date.
            Date date = dateFormat.parse(Integer.toString(day) + "-" +
                                         Integer.toString(month) + "-" +
                                         Integer.toString(year));
            Date today = Calendar.getInstance().getTime();
            // A date of today parses to midnight, which is earlier than now, so it passes. Only
            // dates in the future reach this toast.
            if (today.compareTo(date) <= 0) {
                String toastDate = getString(R.string.date_before_today);
                Toast.makeText(getBaseContext(), toastDate, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (ParseException e){
            Log.d("RegisterActivity", "Problems comparing date picker");
        }
        
        String teamId;
        // The team id comes from the first source that applies: the configured site id when a
        // default team exists, otherwise the favorite team's item_id, otherwise "0".
        if (session.hasDefaultTeam())
            teamId = FanscupApplication.getContext().getResources().
                    getString(R.string.config_siteId);
        else if (session.hasFavoriteTeam())
            teamId = session.getFavoriteTeam().item_id;
        else teamId = "0";
        // Both password entries are sent, along with the 1-based month. The reply goes to
        // SignupListener.
        Method method = new Signup(
                new SignupListener(),
                name, surname, nick,
                email, password1, password2,
                gender, day, month, year,
                teamId);
        // The dialog is shown before the task starts, and SignupListener hides it when the reply
        // arrives.
        showActionProgressDialog(null);
        AsyncTaskHelper.startMyTask(method);
    }

    public void onRegisterButtonClick(View view) {
        register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is false when the extra is absent. It decides which result the final OK button
        // returns.
        completeProcess = getIntent().getExtras().getBoolean("Extra continue", false);
        Session session = Session.getInstance();
        // A local Session is used here only to read the site id, which falls back to "0" when the
        // session holds none.
        siteId = session.getCurrentSiteId();
        if (siteId == null) siteId = "0";

        setContentView(R.layout.register, true);

        Typeface mFontBold = Typeface.createFromAsset(getAssets(),
                                                      "fonts/RobotoCondensed-Bold.ttf");
        Button registerButton = (Button)findViewById(R.id.register);
        registerButton.setTypeface(mFontBold);
        setButtonBackground(registerButton, R.drawable.gray_button_shadow);

        Typeface mFont = Typeface.createFromAsset(getAssets(),
                                                  "fonts/RobotoCondensed-Regular.ttf");
        nameEditText = (EditText)findViewById(R.id.name);
        nameEditText.setTypeface(mFont);
        surnameEditText = (EditText)findViewById(R.id.surname);
        surnameEditText.setTypeface(mFont);
        nickEditText = (EditText)findViewById(R.id.nick);
        nickEditText.setTypeface(mFont);
        emailEditText = (EditText)findViewById(R.id.email);
        emailEditText.setTypeface(mFont);
        email2EditText = (EditText)findViewById(R.id.email2);
        email2EditText.setTypeface(mFont);
        password1EditText = (EditText)findViewById(R.id.password1);
        password1EditText.setTypeface(mFont);
        password2EditText = (EditText)findViewById(R.id.password2);
        password2EditText.setTypeface(mFont);

        genderRadioGroup = (RadioGroup)findViewById(R.id.gender);
        birthdayDatePicker = (DatePicker)findViewById(R.id.birthday);

        // setMaxDate exists only from API 11, so older devices can still pick future dates, which
        // the check in register() rejects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            birthdayDatePicker.setMaxDate(System.currentTimeMillis());
        }

        acceptTerms = (TextView)findViewById(R.id.accept);
        String link1 = getString(R.string.i_agree_to_the_terms_of_service);
        String link2 = getString(R.string.i_agree_to_the_terms_of_service_2);
        // The second string is wrapped in an HTML anchor and appended to the first.
        // LinkMovementMethod makes that anchor respond to taps.
        link1 = link1.concat(" <a href=\"http://www.teamportal.example/home/legal\">" + link2 + "</a>");
        acceptTerms.setText(Html.fromHtml(link1));
        acceptTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // 106: login screen opened from the sign-up error dialog
        case 106 :
            // If the login screen returns any code other than RESULT_OK, that code is passed up
            // and this screen closes. RESULT_OK leaves the form open.
            if (resultCode != RESULT_OK) {
                setResult(resultCode);
                finish();
            }
            break;
        }
    }

    /**
     * Handles the password recovery request started from the sign-up error dialog.
     */
    private class RecoveryListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            String statusCodeString = ResponseParser.getStatusCodeString(
                    RegisterActivity.this, statusCode);
            // When the status has no message, nothing is shown. On 200, the server message is
            // replaced by the "mail with password" text.
            if (statusCodeString != null) {
                if(statusCode == 200) {
                    statusCodeString = getString(R.string.mail_with_pass);
                }
                Toast toast = Toast.makeText(getBaseContext(), statusCodeString, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Does nothing while isActionProgressDialog() is true or when either credential is null. The
     * reply goes to LoginListener.
     */
    private void login(String username, String password) {
        if (isActionProgressDialog()) return;

        if(username != null && password != null) {
            Login login = new Login(new LoginListener(), username, password);
            AsyncTaskHelper.startMyTask(login);
        }
    }

    /**
     * Only failures are reported, as a centered toast. Success is silent.
     */
    private class FollowPlayerListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                Toast toast = Toast.makeText(
                        getBaseContext(),
                        ResponseParser.getStatusCodeString(getBaseContext(), statusCode),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * On success it broadcasts "event-teams-changed" so listeners can refresh. Failures show a
     * plain toast.
     */
    private class FollowTeamListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                Toast toast = Toast.makeText(
                        getBaseContext(),
                        ResponseParser.getStatusCodeString(getBaseContext(), statusCode),
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(
                        new Intent("event-teams-changed"));
            }
        }
    }

    /**
     * Holds the favorite teams and players read before the profile was reloaded. The constructor
     * arguments replace the empty default lists.
     */
    private class GetDataProfileListener implements Method.OnMethodResponseListener {
        private ArrayList<Team> teams=new ArrayList<Team>();
        private ArrayList<Player> players=new ArrayList<Player>();
        public GetDataProfileListener(ArrayList<Team> mteams, ArrayList<Player> mplayers){
            this.teams=mteams;
            this.players=mplayers;
        }
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            UserProfile profile = ResponseParser.getUserProfileOrToastError(
                    RegisterActivity.this, response);
            // The freshly loaded profile replaces the session's profile. The favorites are then
            // set from the saved lists, not from the server reply.
            session.setUserAvatar(profile.userPathPhoto);
            session.setUserProfile(profile);
            session.getUserProfile().favoriteTeams=new ArrayList<Team>();
            session.getUserProfile().favoriteTeams=this.teams;

            session.getUserProfile().favoritePlayers=new ArrayList<Player>();
            session.getUserProfile().favoritePlayers=this.players;

            // Each follow request is sent only for a non-empty list, so an empty or null list
            // produces no call.
            if(teams!=null && teams.size()>0) {
                Method InsertFollowTeams = new InsertFollow(
                        new FollowTeamListener(),
                        session.getToken(getBaseContext()),
                        "TEAM", teams);
                AsyncTaskHelper.startMyTask(InsertFollowTeams);
            }
            if(players!=null && players.size()>0) {
                Method InsertFollowPlayers = new InsertFollow(
                        new FollowPlayerListener(),
                        session.getToken(getBaseContext()),
                        "PLAYER", players);
                AsyncTaskHelper.startMyTask(InsertFollowPlayers);
            }
            // The dialog is hidden right after the follow requests are queued, without waiting for
            // their replies.
            hideActionProgressDialog();
        }
    }
    /**
     * Handles the login started after a successful sign-up. It stores the token and username, then
     * chains into the profile reload.
     */
    private class LoginListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            // The only Login in this class is created with this listener, so the cast holds.
            Login login = (Login)method;
            if (statusCode != 200) {
                Toast toast = Toast.makeText(
                        RegisterActivity.this,
                        ResponseParser.getStatusCodeString(RegisterActivity.this, statusCode),
                        Toast.LENGTH_LONG);
                toast.show();
                // On failure the token and username are cleared before onLogin(false, ...) runs.
                session.setToken(null);
                session.setUsername(null);
                onLogin(false, null);
                return;
            }
            JSONObject data = response.optJSONObject("data");

            String token = data.optString("token");
            // A JSON null comes back from optString as the text "null", and here it is turned into
            // a real null token.
            if (token.equals("null")) token = null;            
            
            session.setToken(token);
            session.setUsername(login.getUsername());
            session.setPhantomSession(false);

            // These are read before getProfileData runs, because its listener swaps in a new
            // profile and these lists then restore the favorites.
            ArrayList<Team> tempTeams=session.getUserProfile().favoriteTeams;
            ArrayList<Player> tempPlayers=session.getUserProfile().favoritePlayers;

            getProfileData(new GetDataProfileListener(tempTeams, tempPlayers));

        }
    }
    /**
     * On success it broadcasts "event-user-logged-in" and finishes with RESULT_CANCELED plus the
     * sign-up token as an extra. On failure it only calls closeFacebookSession().
     */
    private void onLogin(boolean success, String tokenSignup) {
        if (success) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("event-user-logged-in"));
            Intent dataIntent = new Intent();
            dataIntent.putExtra("signupToken", tokenSignup);
            setResult(RESULT_CANCELED, dataIntent);
            finish();
        } else {
            closeFacebookSession();
        }
    }
    /**
     * Receives the sign-up reply. Errors get a dialog. Success triggers login and a confirmation
     * dialog whose OK button ends the activity.
     */
    private class SignupListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // If the activity is already closing, the reply is dropped, so no dialog or progress
            // state is touched.
            if(isFinishing()) {
                return;
            }
            // Hiding first also lets login() run below, since login() returns early while
            // isActionProgressDialog() is true.
            hideActionProgressDialog();
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                String statusCodeString = ResponseParser.getStatusCodeString(
                        RegisterActivity.this, statusCode);
                AlertDialog.Builder aDialog = new AlertDialog.Builder(RegisterActivity.this);
                // Status 1702 is recognized by comparing its localized message text, not the
                // number. That case offers recovery and login buttons.
                if(statusCodeString.equalsIgnoreCase(getString(R.string.api_status_code_1702))) {
                    // The address is read once when the dialog is built, so both buttons use the
                    // value that was submitted.
                    final String email = emailEditText.getText().toString();
                    aDialog.setNegativeButton(getString(R.string.recover_pass),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RecoveryPassword RP = new RecoveryPassword(new RecoveryListener(),email);
                            AsyncTaskHelper.startMyTask(RP);
                            }
                        });

                    aDialog.setPositiveButton(getString(R.string.login),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RegisterActivity.this,
                                                       LoginActivity.class);
                            intent.putExtra("Extra from Register", true);
                            intent.putExtra("Extra email from Register", email);
                            // Request code 106 sends the login screen's result to
                            // onActivityResult, which may close this screen too.
                            startActivityForResult(intent,106);
                            }
                        });
                } else {
                    aDialog.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                aDialog.setTitle(R.string.registration_error);
                aDialog.setMessage(statusCodeString);
                AlertDialog alert = aDialog.create();
                alert.show();
            } else {
                final JSONObject data = ResponseParser.getJSONObjectDataOrToastError(
                        getBaseContext(), response);
                // If there is no data object, nothing more happens: no login and no dialog.
                if (data != null) {
                    final String token = data.optString("token");
                    // The nick, not the email, is used as the login username. login() is called
                    // before showActionProgressDialog so its early-return check does not stop it.
                    login(nickEditText.getText().toString(),
                          password1EditText.getText().toString());
                    showActionProgressDialog(getString(R.string.please_wait_ellipsis));

                    AlertDialog.Builder aDialog = new AlertDialog.Builder(RegisterActivity.this);
                    // The dialog cannot be cancelled, so the user must press OK, and only OK sets
                    // the result and closes the screen.
                    aDialog.setCancelable(false);
                    aDialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // When the activity was opened with "Extra continue", it returns
                                // RESULT_FIRST_USER. Otherwise it reports a successful login. Both
                                // hand back the sign-up token.
                                if(completeProcess) {
                                    setResult(RESULT_FIRST_USER, new Intent().putExtra("signupToken", token));
                                    finish();
                                } else {
                                    onLogin(true, token);
                                } 
                            }
                        });
                    aDialog.setTitle(R.string.register);
                    aDialog.setMessage(R.string.registration_done);
                    AlertDialog alert = aDialog.create();
                    alert.show();
                }                    
            }
        }
    }
}
