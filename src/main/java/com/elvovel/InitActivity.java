/*
 * Launch screen that resets per-session ad and dialog state and reads saved preferences to decide
 * whether to show viralization and whether to refresh the country code. It then routes the user.
 * With a stored token it fetches the profile. With a default team but no token it creates a
 * phantom account. Otherwise it opens the start wizard. Three listener classes handle the server
 * replies, write into the session and preferences, and end in showFeed, showWizard or
 * showFavoriteWizard, each of which finishes this activity; deep-link extras from the launching
 * intent are forwarded to HomeActivity.
 */
package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.ads.mediation.MCAdMobPlugin;
import com.ironsource.mobilcore.MobileCore;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.CreatePhantom;
import com.elvovel.api.main.GetCountryCode;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class InitActivity extends FanscupActivity {
	/**
	 * Deep-link extras copied from the launching intent; showFeed forwards them only when both
	 * section and sectionId are non-null.
	 */
	private String section;
	private String sectionId;
	private String pageFanscupIdExtra;

	/**
	 * Read only when section equals "partido" ignoring case, and forwarded to HomeActivity under
	 * the same condition.
	 */
	private String pageFanscupIdExtra2;

	/**
	 * Set in onCreate from the age of the saved country code and read in onStart to decide whether
	 * to ask the server for the country.
	 */
	private boolean getCountryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The interstitial ad plugin is initialized before the interstitial counters below are
		// reset.
		MCAdMobPlugin.init(getBaseContext(), MOBILE_CORE_DEV_HASH, MobileCore.LOG_TYPE.PRODUCTION,
				MobileCore.AD_UNITS.INTERSTITIAL);

		setContentView(R.layout.init_layout);
		// These inherited fields are assigned on every launch, so counters and flags left by an
		// earlier run start again from the same values.
		this.section = null;
		this.sectionId = null;
		this.pageFanscupIdExtra = null;
		interstitialCount = 0;
		actionsForShowInterstitial = 0;
		countInterstitial = true;
		isFirstScreen = true;
		viralization = null;
		viralizationCount = -1;
		stopGoingToReLogin = false;
		showMenuCommentsNumber = true;
		dontShowAgainRascaYGanaInThisSession = false;
		hasRascado = false;
		askForFavoriteTeam = false;
		POSITION_BANNER = -1;
		INTERSTITIAL_API_LOADED = false;

		long currentTime = System.currentTimeMillis();
		SharedPreferences dontShowAgainSettings = getSharedPreferences("PreferencesForDialogs",
				FanscupActivity.MODE_PRIVATE);
		long lastTimeShowingViralization = dontShowAgainSettings.getLong("Last viralizator time", 0);
		// 15 days
		if ((currentTime - lastTimeShowingViralization) > 1296000000L) {
			showViralization = true;
		} else {
			showViralization = false;
		}

		// Starts from the saved code or DEFAULT_COUNTRY_CODE; onStart and GetCountryCodeListener
		// may overwrite it.
		countryCode = dontShowAgainSettings.getString("Country code extra", DEFAULT_COUNTRY_CODE);

		long lastDayCountryCode = dontShowAgainSettings.getLong("Last day country id", 0);
		// 30 days
		if ((currentTime - lastDayCountryCode) > 2592000000L) {
			getCountryId = true;
		} else {
			getCountryId = false;
		}

		String serverS = dontShowAgainSettings.getString("Server roba key", null);
		robaServer = AdServer.toAdServer(serverS);

		showRascaYGanaPopUp = dontShowAgainSettings.getBoolean("Show pop up rasca y gana", true);
		// Read only when there is no default team; otherwise it keeps the false set above.
		if (!session.hasDefaultTeam())
			askForFavoriteTeam = dontShowAgainSettings.getBoolean("Ask for favorite team", true);

		Intent intent = getIntent();
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();

		if (extras != null) {
			this.section = extras.getString("Section extra");
			this.sectionId = extras.getString("ID extra");
			this.pageFanscupIdExtra = extras.getString("Page Fanscup ID extra");
			if (this.section != null && this.section.equalsIgnoreCase("partido")) {
				pageFanscupIdExtra2 = extras.getString("Page Fanscup ID extra 2");
			}
		}

		// A stored token means an existing account, so its profile is loaded. Without one, a
		// phantom account is created only if a default team exists and the configured site id is
		// not "-1".
		String token = session.getToken(getBaseContext());
		if (token != null) {
			getProfileData(new GetDataProfileListener());
		} else {
			if (session.hasDefaultTeam()
					&& !FanscupApplication.getContext().getString(R.string.config_siteId).equalsIgnoreCase("-1")) {
				ArrayList<Player> arrayListPlayers = new ArrayList<Player>();

				ArrayList<Team> arrayListTeams = new ArrayList<Team>();
				arrayListTeams.add(session.getDefaultTeam());
				// The phantom request carries an empty player list and a team list holding just
				// the default team.
				CreatePhantom method = new CreatePhantom(new PhantomListener(), arrayListPlayers, arrayListTeams);
				AsyncTaskHelper.startMyTask(method);
			} else {
				showWizard();
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing 0 for both animations makes leaving this screen instant.
		overridePendingTransition(0, 0); // setto las animaciones al cerrar
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getCountryId) {
			// A local guess from the SIM or network is used first, so countryCode has a value
			// while the server request runs; GetCountryCodeListener replaces it when the reply
			// arrives.
			countryCode = InitActivity.getUserCountry(this);
			GetCountryCode method = new GetCountryCode(new GetCountryCodeListener());
			AsyncTaskHelper.startMyTask(method);
		}
	}

	/**
	 * Only a two-letter ISO value is accepted: "es" is returned at once, while null or "" falls
	 * through. The SIM country comes first, then the network country, which is skipped on CDMA
	 * phones. Any exception, including a null TelephonyManager, ends in DEFAULT_COUNTRY_CODE.
	 */
	public static String getUserCountry(Context context) {
		String countryCode;

		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Devuelve el pais del sim, aunque esté en roaming
			countryCode = tm.getSimCountryIso();
			if (countryCode != null && countryCode.length() == 2)
				return countryCode;

			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				// Devuelve el pais del operador de red, aunque el sim no sea
				// del mismo pais
				countryCode = tm.getNetworkCountryIso();
				if (countryCode != null && countryCode.length() == 2)
					return countryCode;
			}
		} catch (Exception e) {
		}

		countryCode = DEFAULT_COUNTRY_CODE;
		return countryCode;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// /////////////////////////////////////////////////////////////
	// AUXILIARY METHODS
	// /////////////////////////////////////////////////////////////
	private void onLogin(boolean loggedIn) {
		// The options menu is rebuilt for the new login state. A logged-in user triggers a local
		// "event-user-logged-in" broadcast and opens the feed; otherwise the favorite-team wizard
		// opens.
		supportInvalidateOptionsMenu();
		if (loggedIn) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event-user-logged-in"));
			showFeed(false);
		} else {
			showFavoriteWizard();
		}
	}

	private void showWizard() {
		Intent intent = new Intent(this, WizardStartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);
		// finish() right after startActivity removes this screen from the back stack, so Back from
		// the next screen does not return here.
		finish();
	}

	private void showFavoriteWizard() {
		Intent intent = new Intent(this, WizardFavoriteTeam.class);
		intent.putExtra("Favorite extra", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for request 12345 counts as a login; other codes and cancelled results
		// are ignored.
		if (requestCode == 12345) {
			if (resultCode == RESULT_OK) {
				onLogin(true);
			}
		}
	}

	private void showFeed(boolean markNotifications) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		// True from the phantom path and false from the login path.
		intent.putExtra("Pending notifications", markNotifications);
		if (section != null && sectionId != null) {
			intent.putExtra("Section extra", section);
			intent.putExtra("ID extra", sectionId);
			intent.putExtra("Page Fanscup ID extra", pageFanscupIdExtra);

			if (this.section != null && this.section.equalsIgnoreCase("partido")) {
				intent.putExtra("Page Fanscup ID extra 2", pageFanscupIdExtra2);
			}

		}
		startActivity(intent);
		finish();
	}

	// #####################################################################
	// REQUESTS LISTENERS
	// #####################################################################
	// /////////////////////////////////////////////////////////////
	// GET USER PROFILE DATA LISTENERS
	// /////////////////////////////////////////////////////////////
	private class GetDataProfileListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A reply can arrive after this activity has already begun closing; returning here
			// avoids a second navigation.
			if (isFinishing())
				return;
			int statusCode = ResponseParser.getStatusCode(response);
			// Status 1003 is handled the same way as 200.
			if (statusCode != 200 && statusCode != 1003) {
				// isOnline runs a blocking ping, so it runs in the background and the toast follows
				// on the UI thread.
				AsyncTaskHelper.startMyTaskString(new OnlineCheck() {
					@Override
					protected void onPostExecute(Boolean online) {
						if (online) {
							Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(getBaseContext(), getString(R.string.checkInternetConnection), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

				// With a default team nothing navigates on error, so the activity stays on the
				// init layout.
				if (!session.hasDefaultTeam()) {
					showWizard();
				}
			} else {

				UserProfile userProfile = ResponseParser.getUserProfileOrToastError(InitActivity.this, response);
				session.setUserAvatar(userProfile.userPathPhoto);
				session.setUserProfile(userProfile);
				Team favoriteTeam = userProfile.favoriteTeam;
				// The favorite is only resolved for a real user whose profile has a favorite
				// object. For example, an item_id of null with a default team makes the default
				// the favorite and clears the ask flag; without a default team the favorite is
				// cleared and the ask flag is set.
				if (session.isRealUserLoggedIn() && favoriteTeam != null) {
					if (favoriteTeam.item_id == null) { // Cuando no tiene
														// equipo guardado,
														// llega nulo en el
														// favorito.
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

					SharedPreferences dontShowAgainSettings = getSharedPreferences("PreferencesForDialogs",
							FanscupActivity.MODE_PRIVATE);
					SharedPreferences.Editor editor = dontShowAgainSettings.edit();
					// The saved flag is what onCreate reads on the next launch when there is no
					// default team.
					editor.putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
				}
				// When the block above is skipped, askForFavoriteTeam keeps the value set in
				// onCreate, so a pending ask still leads to the favorite-team wizard.
				onLogin(!askForFavoriteTeam);
			}

		}
	}

	// /////////////////////////////////////////////////////////////
	// GET USER COUNTRY CODE LISTENERS
	// /////////////////////////////////////////////////////////////
	private class GetCountryCodeListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			int statusCode = ResponseParser.getStatusCode(response);
			// Every failure path falls back to DEFAULT_COUNTRY_CODE without saving a timestamp, so
			// the next launch older than 30 days asks again.
			if (statusCode != 200) {
				countryCode = DEFAULT_COUNTRY_CODE;
			} else {

				JSONObject json = null;
				try {
					json = response.getJSONObject("data");
				} catch (Exception e) {
				}

				if (json == null) {
					countryCode = DEFAULT_COUNTRY_CODE;
				} else {
					String countryId = null;
					try {
						countryId = json.getString("type");
					} catch (Exception e) {
					}

					// The literal text "null" is treated the same as a missing value.
					if (countryId == null || countryId.equalsIgnoreCase("null") || countryId.isEmpty()) {
						countryCode = DEFAULT_COUNTRY_CODE;
					} else {
						countryCode = countryId;

						long currentTime = System.currentTimeMillis();
						SharedPreferences dontShowAgainSettings = getSharedPreferences("PreferencesForDialogs",
								FanscupActivity.MODE_PRIVATE);
						// These keys match the ones onCreate reads. Saving the timestamp resets
						// the 30-day window.
						dontShowAgainSettings.edit().putString("Country code extra", countryCode).commit();
						dontShowAgainSettings.edit().putLong("Last day country id", currentTime).commit();

					}
				}

			}

		}

	}

	// ///////////////////////////////////
	// PHANTOM
	// ///////////////////////////////////
	private class PhantomListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (isFinishing()) {
				return;
			}

			if (ResponseParser.getStatusCode(response) != 200) {
				// The activity closes only on a server error while online. When offline it stays
				// open after the toast. isOnline runs a blocking ping, so it runs in the background
				// and the rest follows on the UI thread.
				AsyncTaskHelper.startMyTaskString(new OnlineCheck() {
					@Override
					protected void onPostExecute(Boolean online) {
						if (online) {
							Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG)
									.show();
							finish();
						} else {
							Toast.makeText(getBaseContext(), getString(R.string.checkInternetConnection), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
			} else {
				// When the data object is null nothing navigates, and the activity stays open.
				JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
				if (jsonObject != null) {
					// optString yields "" for a missing key, so token and user name can be stored
					// empty.
					String uid = jsonObject.optString("uid"); // userId
					String token = jsonObject.optString("token");
					String userName = jsonObject.optString("user_name"); // userName

					session.setToken(token);
					session.setUsername(userName);

					UserProfile profile = session.getUserProfile();
					profile.userId = uid;
					session.setUserProfile(profile);

					// The phantom flag and the default team as favorite are set before
					// showFeed(true) opens the feed with pending notifications marked.
					session.setPhantomSession(true);
					session.setFavoriteTeam(session.getDefaultTeam());
					profile.favoriteTeams.add(session.getDefaultTeam());
					showFeed(true);
				}
			}
		}

	}
}
