/*
 * Signs a user in from the sign-up wizard by one of three routes: Facebook login, the registration
 * screen, or a skip that asks the server for a phantom account. For Facebook, an opened session
 * arms a static flag, the login button's user-info callback then sends the Facebook profile to
 * FBLogin, and the response stores the token and may open a username dialog. It then fetches the
 * profile and follows again the teams and players picked before login. Two follow listeners share
 * the isFinished flag, and finishClass ends the login only once no username dialog is showing.
 * Every success ends in finish(), with RESULT_FIRST_USER or the registration result code.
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.CreatePhantom;
import com.elvovel.api.auth.FBChangeUsername;
import com.elvovel.api.auth.FBCheckUsername;
import com.elvovel.api.auth.FBLogin;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class WizardLoginActivity extends FanscupActivity{

	/**
	 * Drives the Facebook session lifecycle; each activity callback (create, resume, pause, save,
	 * destroy, result) is forwarded to it, and it reports session changes to `callback` below.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Static, so it is shared by all instances and outlives recreation; it is set when a session
	 * opens and cleared after loginFacebook returns, so the user-info callback starts a server
	 * login only after a session opened.
	 */
	private static boolean fbLoggedIn=false;

	private LoginButton loginFacebookButton;
	private Button registerButton;

	private ViewGroup controlsContainer;
	/**
	 * Holds the most recently shown username dialog; finishClass checks it to hold back the finish
	 * while the user is still choosing a name.
	 */
	private AlertDialog dialogChangeUsername;
	/**
	 * Returned on back or previous; it stays RESULT_OK until a Facebook login or a phantom account
	 * succeeds, which sets RESULT_FIRST_USER.
	 */
	private int result=RESULT_OK;

	/**
	 * Works as a two-step counter shared by the two follow listeners: the first success sets it
	 * and the next success finishes the login.
	 */
	private boolean isFinished=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_account, false);

		setButtonBackground(findViewById(R.id.wizard_register), R.drawable.green_button_shadow);

		// get a typeface for buttons layout
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
		Typeface mFontBold=Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		TextView nextImage = (TextView) findViewById(R.id.next_image);
		nextImage.setTypeface(font);
		nextImage.setText("\uE827");
		TextView backImage = (TextView) findViewById(R.id.back_image);
		backImage.setTypeface(font);
		backImage.setText("\uE828");
		
		// Any session left open is closed first, so the open state that sets fbLoggedIn comes from
		// a login made on this screen.
		closeFacebookSession();
		loginFacebookButton = (LoginButton) findViewById(R.id.login_button);
		// The email is read later in loginFacebook, and user_birthday feeds the birthday parse
		// there.
		loginFacebookButton.setReadPermissions(Arrays.asList("email", "user_birthday"));
		loginFacebookButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			public void onUserInfoFetched(GraphUser user) {
				// If loginFacebook throws, for example when Integer.parseInt meets a birthday part
				// that is not a number, a toast is shown and the flag stays set.
				if (fbLoggedIn) {
					try {
						loginFacebook(user);
						fbLoggedIn=false;
					} catch (Exception e) {
						Toast toast = Toast.makeText(getBaseContext(),getString(R.string.facebook_login_problem),Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				}
			}
		});

		registerButton = (Button) findViewById(R.id.wizard_register);
		registerButton.setTypeface(mFontBold);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WizardLoginActivity.this, RegisterActivity.class);
				i.putExtra("Extra continue", true);
				// The request code 105 is matched in onActivityResult.
				startActivityForResult(i, 105);
			}
		});

		controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);
		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);

		// A fragment already in the container, as after recreation, hides the main controls; the
		// back-stack listener shows them again once the stack is empty.
		if (fragment != null) {
			controlsContainer.setVisibility(View.GONE);
		}

		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				if (fm.getBackStackEntryCount() == 0) {
					controlsContainer.setVisibility(View.VISIBLE);
				}
			}
		});

		final Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		TextView nextText=(TextView) findViewById(R.id.next_text);
		nextText.setTypeface(mFont);
		nextText.setText(getString(R.string.next).toUpperCase());
		TextView previousText=(TextView) findViewById(R.id.back_text);
		previousText.setTypeface(mFont);
		previousText.setText(getString(R.string.previous).toUpperCase());
		
		RelativeLayout next=(RelativeLayout) findViewById(R.id.buttonSkipLogin);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog stays up until PhantomListener answers. Favourites on the
				// local profile are sent with the request, or empty lists when the profile or a
				// list is null.
				showActionProgressDialog(null);
				UserProfile userProfile=session.getUserProfile();
				ArrayList<Team> favoriteTeams=new ArrayList<Team>();
				ArrayList<Player> favoritePlayers=new ArrayList<Player>();
				if (userProfile!=null) {
					if (userProfile.favoriteTeams!=null) favoriteTeams=userProfile.favoriteTeams;
					if (userProfile.favoritePlayers!=null) favoritePlayers=userProfile.favoritePlayers;
				}
				CreatePhantom phantomRequest=new CreatePhantom(new PhantomListener(),favoritePlayers,favoriteTeams);
				AsyncTaskHelper.startMyTask(phantomRequest);
			}
		});
		RelativeLayout previous=(RelativeLayout) findViewById(R.id.buttonBackToWizard);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToAddTeamsActivity();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Logs an app activation with the Facebook events logger on each resume.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);  
		uiHelper.onSaveInstanceState(outState);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		
		// Only a canceled or RESULT_FIRST_USER result from registration is handled; any other code
		// leaves this screen open. The token may be null when no data came back, and the follow
		// requests go out without a listener before the registration code is passed on.
		if (requestCode == 105) {
			if (resultCode==RESULT_CANCELED || resultCode==RESULT_FIRST_USER) {
				String token=null;
				if (data!=null) token=data.getStringExtra("signupToken");
				
				UserProfile userProfile=session.getUserProfile();
				if (userProfile!=null) {
					if (userProfile.favoriteTeams!=null && userProfile.favoriteTeams.size()>0) {
						InsertFollow insertFollow=new InsertFollow(null, token, "TEAM", userProfile.favoriteTeams); 
						AsyncTaskHelper.startMyTask(insertFollow);
					}
					if (userProfile.favoritePlayers!=null && userProfile.favoritePlayers.size()>0) {
						InsertFollow insertFollow=new InsertFollow(null, token, "PLAYER", userProfile.favoritePlayers); 
						AsyncTaskHelper.startMyTask(insertFollow);
					}
				}
				
				setResult(resultCode);
				finish();
			}
		} else {
			// Other request codes belong to Facebook login or Facebook dialogs, which the helper
			// handles and reports to dialogCallback.
			uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		goToAddTeamsActivity();
	}

	private void goToAddTeamsActivity() {
		// Back and previous both end here, passing RESULT_OK unless a login already set
		// RESULT_FIRST_USER.
		setResult(result);
		finish();
	}

	private void onLogin(boolean ok) {
		// Success tells local receivers through a broadcast and ends with RESULT_FIRST_USER;
		// failure only closes the Facebook session so the button can be used again, and the screen
		// stays open.
		if (ok) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event-user-logged-in"));
			result=RESULT_FIRST_USER;
			setResult(result);
			finish();
		} else closeFacebookSession();
	}
	
	private void onSessionStateChange(com.facebook.Session session, SessionState state, Exception exception) {
		// Only the opened state matters: it arms the flag that the user-info callback checks,
		// while a closed state changes nothing.
		if (state.isOpened()) fbLoggedIn=true;
		else if (state.isClosed()) {
		}
	}

	// callback.
	private com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() {
		public void call(com.facebook.Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}; 

	protected void loginFacebook(GraphUser fbUser) {
		// The progress dialog also serves as a busy guard, so a user-info callback that arrives
		// while a login is running is dropped.
		if (!isActionProgressDialog() && fbUser!=null) {
			session.getCurrentSiteId();
			showActionProgressDialog(null);
			String fbId=fbUser.getId();
			String firstName=fbUser.getFirstName();
			String lastName=fbUser.getLastName();
			String email=(String) fbUser.getProperty("email");
			String fbGender=(String) fbUser.getProperty("gender");
			String genderString=fbGender!=null ? fbGender : "male";
			// Example: "female" gives 2; "male", any other value or a missing gender gives 1.
			int gender=genderString.equals("female") ? 2 : 1;
			// birthday comes as month/day/year, or month/day when the year is hidden, or not at all;
			// a part not given is sent as 0
			String[] birthday=fbUser.getBirthday()!=null ? fbUser.getBirthday().split("/") : new String[0];
			// Example: "07/04/1990" gives month 7, day 4, year 1990; "07/04" gives year 0; a
			// single part gives all zeros.
			int birthdayDay=birthday.length>1 ? Integer.parseInt(birthday[1]) : 0;
			int birthdayMonth=birthday.length>1 ? Integer.parseInt(birthday[0]) : 0;
			int birthdayYear=birthday.length>2 ? Integer.parseInt(birthday[2]) : 0;
			com.facebook.Session fbSession=com.facebook.Session.getActiveSession();
			String fbToken=fbSession.getAccessToken();
			String teamId;
			// The default team wins and sends the configured site id; otherwise the favourite
			// team's id is sent, and with neither the text "0" is sent.
			if (session.hasDefaultTeam()) {
				teamId=FanscupApplication.getContext().getResources().getString(R.string.config_siteId);
			} else if (session.hasFavoriteTeam()) {
				teamId=session.getFavoriteTeam().item_id;
			} else {
				teamId="0";
			}
			FBLogin loginFB=new FBLogin(fbId, fbToken, firstName, lastName, email, gender, birthdayDay, birthdayMonth, 
					birthdayYear, teamId, new LoginFBListener());
			AsyncTaskHelper.startMyTask(loginFB);
		}
	}
	
	// login Facebook listener
	private class LoginFBListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jResponse) {
			// Responses that arrive after the screen began finishing are dropped.
			if (!isFinishing()) {
				hideActionProgressDialog();
				int statusCode=ResponseParser.getStatusCode(jResponse);
				// A bad status clears the token and username and closes the Facebook session
				// through onLogin(false), leaving the user on this screen.
				if (statusCode!=200) {
					Toast.makeText(WizardLoginActivity.this, ResponseParser.getStatusCodeString(WizardLoginActivity.this,statusCode), Toast.LENGTH_LONG).show();
					session.setToken(null);
					session.setUsername(null);
					onLogin(false);
				} else {
					JSONObject jsonDataObject=ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this,jResponse);
					if (jsonDataObject == null) {
						session.setToken(null);
						onLogin(false);
					} else {
						String token=jsonDataObject.optString("token");
						// optString returns the text "null" for a JSON null and "" for a missing
						// key, so both count as no token.
						if (!token.equals("null") && !token.isEmpty()) {
							String username = jsonDataObject.optString("username");
							int newUser=jsonDataObject.optInt("new_user");
	
							session.setToken(token);
							session.setUsername(username);
							session.setPhantomSession(false);
							ArrayList<Team> favoriteTeams=null;
							ArrayList<Player> favoritePlayers=null;
							// For a new account the username dialog opens, and the favourites on
							// the local profile, picked before login, are kept so they can be
							// followed once the server profile replaces it.
							if (newUser==1) {
								showChangeUsernameDialog(username, false);
								favoriteTeams=session.getUserProfile().favoriteTeams;
								favoritePlayers=session.getUserProfile().favoritePlayers;
							}
							getProfileData(new GetDataProfileListener(favoriteTeams, favoritePlayers));
						} else {
							session.setToken(null);
							session.setUsername(null);
							onLogin(false);
						}
					}
				}
			}
		}
	}

	// get Data Profile listener
	private class GetDataProfileListener implements Method.OnMethodResponseListener {
		private ArrayList<Team> teams=new ArrayList<Team>();
		private ArrayList<Player> players=new ArrayList<Player>();
		/**
		 * The lists are null for a returning user, which means there is nothing to follow.
		 */
		public GetDataProfileListener(ArrayList<Team> teams,ArrayList<Player> players) {
			this.teams=teams;
			this.players=players;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject jResponse) {
			if (!isFinishing()) {
				UserProfile userProfile=ResponseParser.getUserProfileOrToastError(WizardLoginActivity.this,jResponse);			
	
				Team favoriteTeam=userProfile.favoriteTeam;
				// Example: a real user whose favourite team has a null id gets the default team
				// and is not asked again, or with no default team is asked to pick one; a team
				// with an id is stored as it is.
				boolean hasFav=session.isRealUserLoggedIn() && favoriteTeam!=null;
				if (hasFav) {
					if (favoriteTeam.item_id==null) {
						if (session.hasDefaultTeam()) {
							session.setFavoriteTeam(session.getDefaultTeam());
							askForFavoriteTeam=false;
						} else {
							session.setFavoriteTeam(null);
							askForFavoriteTeam=true;
						}
					} else {
						session.setFavoriteTeam(favoriteTeam);
						askForFavoriteTeam=false;
					}
					// The ask flag is saved under this preference key for later screens.
					SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
					settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
				}
				session.setUserAvatar(userProfile.userPathPhoto);
				session.setUserProfile(userProfile);
				// Puts the favourites picked before login back onto the freshly fetched profile
				// and sends them to the server as follows. A side with nothing to follow counts as
				// done, so the login finishes once the follows sent have succeeded, at once if none.
				boolean noTeams=this.teams==null || this.teams.isEmpty(), noPlayers=this.players==null || this.players.isEmpty();
				// Example: teams only gives true, so the single team follow's success finishes;
				// teams and players give false, so two successes are needed; neither list calls
				// finishClass at once.
				isFinished=noTeams!=noPlayers;
				if (noTeams && noPlayers) finishClass();
				if (this.teams!=null && this.teams.size()>0) {
					session.getUserProfile().favoriteTeams=new ArrayList<Team>();
					session.getUserProfile().favoriteTeams=this.teams;
					InsertFollow insertTeams=new InsertFollow(new FollowTeamListener(),session.getToken(getBaseContext()), "TEAM", this.teams); 
					AsyncTaskHelper.startMyTask(insertTeams);
				} 
				if (this.players!=null && this.players.size()>0) {
					session.getUserProfile().favoritePlayers=new ArrayList<Player>();
					session.getUserProfile().favoritePlayers=this.players;
					InsertFollow insertPlayers=new InsertFollow(new FollowPlayerListener(),session.getToken(getBaseContext()), "PLAYER",this.players); 
					AsyncTaskHelper.startMyTask(insertPlayers);
				}
			}
		}
	}
	
	// follow Player listener
	private class FollowPlayerListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jResponse) {
			// This listener runs whether or not the screen is finishing; a failure only shows a
			// toast and leaves isFinished unchanged.
			int statusCode=ResponseParser.getStatusCode(jResponse);
			if (statusCode!=200) {
				Toast toast = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(),statusCode), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else {
				// Set by the first success, or beforehand when only one kind is followed; the next
				// success calls finishClass.
				if (isFinished) finishClass();
				else isFinished=true;
			}
		}
	}
	
	// follow Team listener
	private class FollowTeamListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jResponse) {
			int statusCode=ResponseParser.getStatusCode(jResponse);
			if (statusCode!=200) {
				Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(),statusCode), Toast.LENGTH_LONG).show();

			} else {
				// A team follow success also tells receivers of event-teams-changed before
				// counting toward the finish.
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("event-teams-changed"));
				if (isFinished) finishClass();
				else isFinished=true;
			}
		}
	}
	
	// Phantom listener
	private class PhantomListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jResponse) {
			// The dialog is hidden before the finishing check, since the skip click showed it.
			hideActionProgressDialog();

			if (!isFinishing()) {
				int statusCode=ResponseParser.getStatusCode(jResponse);
				if (statusCode!=200) {
					Toast.makeText(WizardLoginActivity.this, ResponseParser.getStatusCodeString(WizardLoginActivity.this,statusCode), Toast.LENGTH_LONG).show();
				} else {
					JSONObject jsonDataObject=ResponseParser.getJSONObjectDataOrToastError(getBaseContext(),jResponse);
					if (jsonDataObject!=null) {
						String userId = jsonDataObject.optString("uid"); 
						String token = jsonDataObject.optString("token");
						String userName = jsonDataObject.optString("user_name");
						// The new phantom credentials and uid are stored on the session and the
						// session is marked as phantom before the screen closes with
						// RESULT_FIRST_USER.
						session.setToken(token);
						session.setUsername(userName);
						UserProfile userProfile=session.getUserProfile();
						userProfile.userId=userId;
						session.setUserProfile(userProfile);
						session.setPhantomSession(true);

						result=RESULT_FIRST_USER;
						setResult(result);
						finish();
					}
				}
			}
		}
	}

	// Change Username Dialog
	private void showChangeUsernameDialog(final String tmpUsername, boolean isTaken) {
		// isTaken only picks the title. The dialog is not cancelable, so only its two buttons
		// close it, and each failure path below calls this method again to show a new dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(tmpUsername);
		builder.setTitle(!isTaken ? R.string.change_username_title : R.string.change_username_message);
		builder.setView(input);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.change , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String newUsername = input.getText().toString();

				// Example: "ab" (2 chars) or a 15-char name is rejected, and the dialog reopens
				// with the earlier name and the taken-name title.
				if (newUsername.length()<3 || newUsername.length()>14) {
					String text = String.format(getResources().getString(R.string.nickname_length_should_be_between_int_and_int_characters), 
							3, 14);
					Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					showChangeUsernameDialog(tmpUsername, true);
				} else {
					// The progress dialog shows while the name is checked; every answer hides it and a
					// failure opens the dialog again.
					showActionProgressDialog(null);
					FBCheckUsername fbCheckUsername = new FBCheckUsername(newUsername, new Method.OnMethodResponseListener() {

						@Override
						public void onMethodResponse(Method method, JSONObject jResponse) {
							hideActionProgressDialog();
							int statusCode=ResponseParser.getStatusCode(jResponse);
							if (statusCode!=200) {
								Toast toast = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(),statusCode), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								showChangeUsernameDialog(newUsername, false);
							} else {
								JSONObject jsonDataObject=ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this,jResponse);
								// With no data object the name step is treated as skipped, and the
								// login completes under the name the server gave.
								if (jsonDataObject==null) {
									onLogin(true);
								} else {
									int usernameOk = jsonDataObject.optInt("username_ok"); 
									// username_ok of 1 goes on to the change request; any other
									// value reopens the dialog with the taken-name title.
									if (usernameOk == 1) {
										changeUserName(newUsername);
									} else {
										Toast toast = Toast.makeText(getBaseContext(), getString(R.string.change_username_message), Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();
										showChangeUsernameDialog(newUsername, true);
									}
								}
							}
						}
					});
					AsyncTaskHelper.startMyTask(fbCheckUsername);
				}
			}
		});

		builder.setNegativeButton(R.string.skip_step, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Skip keeps the server-given username and completes the login.
				onLogin(true);
			}
		});

		// Stored so finishClass can tell whether a dialog is still showing.
		dialogChangeUsername = builder.show();
	}

	// Change Username
	private void changeUserName(final String newUsername) {

		// Called while the progress dialog from the name check is still up, and its response hides
		// it. Success needs name_change of 1; the profile, the username and the token from the
		// response are then updated before onLogin(true).
		FBChangeUsername fbChangeUsername = new FBChangeUsername(session.getToken(getBaseContext()), newUsername, 
				new Method.OnMethodResponseListener() {

			@Override
			public void onMethodResponse(Method method, JSONObject jResponse) {
				hideActionProgressDialog();
				int statusCode=ResponseParser.getStatusCode(jResponse);
				if (statusCode!=200) {
					Toast toast = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(),statusCode), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					showChangeUsernameDialog(newUsername, false);
				} else {
					JSONObject jsonDataObject=ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this,jResponse);
					if (jsonDataObject==null) {
						onLogin(true);
					} else {
						int nameChange = jsonDataObject.optInt("name_change"); 
						if (nameChange == 1) {
							UserProfile userProfile=session.getUserProfile();
							userProfile.userName=newUsername;
							session.setUserProfile(userProfile);

							session.setUsername(newUsername);
							session.setToken(jsonDataObject.optString("token"));
							onLogin(true);
						} else {
							// A name_change other than 1 reopens the dialog with the taken-name
							// title.
							showChangeUsernameDialog(newUsername, true);
						}
					}
				}
			}
		});
		AsyncTaskHelper.startMyTask(fbChangeUsername);
	}
	
	private void finishClass() {
		// While a username dialog is showing, the finish is left to the dialog's buttons and the
		// responses they start, each of which ends in onLogin.
		if (dialogChangeUsername==null || !dialogChangeUsername.isShowing()) {
			onLogin(true);
		}
	}
	
	// dialog callback
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		// Facebook dialog results are only logged.
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("Fanscup", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("Fanscup", "Success!");
		}
	};
}
