/*
 * Drives the Facebook login screens against the ApiServer held by the StandIn rule, as a user
 * would. The cases are a new user picking a username with a default team, a new user without one
 * going through the team wizard, a username check while the server is down, and returning users
 * who go straight to a logged-in session. Each test sets the Facebook user LoginButton hands back
 * before tapping it. It then waits for LoginActivity to finish and checks the session or the
 * server's profile.
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.back;
import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.row;
import static com.elvovel.AccountsFlow.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** Issue 7 job 4: Facebook login of a new user (favourite team, username) and of a returning one. */
@RunWith(RobolectricTestRunner.class)
public class AccountsFacebookTest {
	/**
	 * Its server field is the running ApiServer; one test stops and replaces it.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Builds the Facebook user from the e-mail alone, its id being "fb-" plus that e-mail, then
	 * taps the login button.
	 */
	private static LoginActivity facebookLogin(String email) {
		LoginButton.setLoginUser(new GraphUser("fb-" + email, "Nora", "Lys", email, "female", "03/04/1992"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_button);
		return login;
	}

	/** Types a name into the username dialog showing the given title and taps the given button. */
	private static void username(int title, String name, int button) {
		((EditText) shadowOf(AccountsFlow.dialog(title)).getView()).setText(name);
		AccountsFlow.press(title, button);
	}

	@Test
	public void aNewUserChoosesAFreeUsername() throws Exception {
		AccountsFlow.freshInstall(true);
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.login);
		LoginButton.setLoginUser(new GraphUser("fb-7", "Nora", "Lys", "nora@example.com", "female", "03/04/1992"));
		LoginActivity login = next(home, LoginActivity.class);
		click(login, R.id.login_button);
		// The first two names are refused: each time the dialog comes back with the
		// change_username_message text, and the third is taken.
		username(R.string.change_username_title, "no", DialogInterface.BUTTON_POSITIVE);
		username(R.string.change_username_message, "demo", DialogInterface.BUTTON_POSITIVE);
		username(R.string.change_username_message, "noralys", DialogInterface.BUTTON_POSITIVE);
		StandIn.await(login::isFinishing);
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("noralys", AccountsFlow.profile().userName);
		assertEquals("1", AccountsFlow.profile().favoriteTeams.get(0).item_id);
	}

	@Test
	public void aNewUserWithoutDefaultTeamPicksTeamsFirstAndMaySkipTheUsername() throws Exception {
		AccountsFlow.freshInstall(false);
		WizardStartActivity start = AccountsFlow.launch(WizardStartActivity.class);
		click(start, R.id.wizard_start_login);
		LoginButton.setLoginUser(new GraphUser("fb-8", "Olga", "Mar", "olga@example.com", "female", "12/30/1988"));
		LoginActivity login = next(start, LoginActivity.class);
		click(login, R.id.login_button);
		// Without a default team, login goes on to the favourite team step before any username
		// dialog.
		Activity favorite = next(login, WizardFavoriteTeam.class);
		row(favorite, R.id.list_teams_and_players, R.id.favoritestar, "Verde UD").performClick();
		click(favorite, R.id.buttonNextWizard);
		Activity teams = next(favorite, WizardAddTeamsActivity.class);
		assertFalse(teams.findViewById(R.id.buttonBackWizard).isShown());
		click(teams, R.id.buttonNextWizard);
		Activity players = next(teams, WizardAddPlayersActivity.class);
		click(players, R.id.buttonNextWizard);
		// Results go back up the wizard one screen at a time, players to teams to favourite to
		// login; back asserts each child has finished first.
		back(players, teams);
		back(teams, favorite);
		back(favorite, login);
		// The negative button skips choosing a username, and the check below expects the name olga
		// all the same.
		AccountsFlow.press(R.string.change_username_title, DialogInterface.BUTTON_NEGATIVE);
		StandIn.await(login::isFinishing);
		back(login, start);
		next(start, HomeActivity.class);
		assertEquals("olga", AccountsFlow.profile().userName);
		assertEquals("3", AccountsFlow.profile().favoriteTeams.get(0).item_id);
	}

	@Test
	public void aFailedUsernameCheckHidesTheProgressAndAsksAgain() throws Exception {
		AccountsFlow.freshInstall(true);
		LoginActivity login = facebookLogin("pia@example.com");
		// Holds the whole base URL, not just the port; its port is parsed out when the server is
		// restarted.
		String port = login.getString(R.string.config_api_base_url);
		AccountsFlow.dialog(R.string.change_username_title);
		// With the server down, the username check request fails.
		standIn.server.stop();
		username(R.string.change_username_title, "piapia", DialogInterface.BUTTON_POSITIVE);
		AccountsFlow.dialog(R.string.change_username_title);
		// The failure must hide the progress dialog while the same dialog is asked again.
		assertFalse(login.isActionProgressDialog());
		// Restarted on the same port so the skip below can complete the login.
		standIn.server = ApiServer.start(Uri.parse(port).getPort());
		AccountsFlow.press(R.string.change_username_title, DialogInterface.BUTTON_NEGATIVE);
		StandIn.await(login::isFinishing);
	}

	@Test
	public void aReturningUserIsLoggedInAtOnce() throws Exception {
		AccountsFlow.freshInstall(true);
		LoginActivity login = facebookLogin("gold@example.com");
		StandIn.await(login::isFinishing);
		assertEquals("goldfan", session.getUserProfile().userName);
		assertTrue(session.isRealUserLoggedIn());
	}

	@Test
	public void aReturningUserWhoHidesTheBirthYearIsLoggedInAtOnce() throws Exception {
		AccountsFlow.freshInstall(true);
		// The birthday has no year, month and day only.
		LoginButton.setLoginUser(new GraphUser("fb-gold", "Gold", "Fan", "gold@example.com", "male", "03/04"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_button);
		StandIn.await(login::isFinishing);
		assertTrue(session.isRealUserLoggedIn());
	}
}
