/*
 * Drives the first-run wizard with Robolectric through its favourite-team, followed-teams and
 * followed-players screens to the account step, then checks each way of leaving that step. The
 * setup stores every screen it reaches in steps, in order, so each test finds the account step at
 * index 4. endsOnHomeFollowing unwinds that list from the newest screen and passes each screen's
 * result to the one below it. It then checks the teams and players in the profile that the start
 * screen leaves. The last test goes back to the two search screens to check that a late reply to
 * older text cannot replace newer results.
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.back;
import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.row;
import static com.elvovel.AccountsFlow.session;
import static com.elvovel.AccountsFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.ListView;

import com.elvovel.model.ModelItem;
import com.elvovel.model.UserProfile;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7 job 1: the first-run wizard of a fresh install without default team, and its account step. */
@RunWith(RobolectricTestRunner.class)
public class AccountsWizardTest {
	/**
	 * The rule provides the server that the screens query; the last test uses it to delay a search
	 * reply.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/** The wizard's screens, from the start screen to the account step. */
	private final List<Activity> steps = new ArrayList<>();

	@Before
	public void freshInstall() throws Exception {
		AccountsFlow.freshInstall(false);
		// The start screen is steps[0]; step appends each later screen, so indices 1 to 4 are
		// favourite team, add teams, add players and the account step.
		steps.add(AccountsFlow.launch(WizardStartActivity.class));
		click(steps.get(0), R.id.wizard_start_create_profile);

		Activity favorite = step(WizardFavoriteTeam.class);
		ListView found = (ListView) favorite.findViewById(R.id.list_teams_and_players);
		// Typing "az" starts a search, and the wait for exactly one adapter row makes sure the
		// list shows the answer to the full text before row looks for the team.
		type(favorite, R.id.editText_search, "az");
		StandIn.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		// The starred favourite and the team followed on the next screen are what a guest or a new
		// account ends up following, which the tests check as "[2, 3]".
		row(favorite, R.id.list_teams_and_players, R.id.favoritestar, "Azul CF").performClick();
		click(favorite, R.id.buttonNextWizard);
		Activity teams = step(WizardAddTeamsActivity.class);
		row(teams, R.id.list_teams_and_players, R.id.followLayout, "Verde UD").performClick();
		click(teams, R.id.buttonNextWizard);
		Activity players = step(WizardAddPlayersActivity.class);
		row(players, R.id.list_teams_and_players, R.id.followLayout, "Pablo Rueda").performClick();
		click(players, R.id.buttonNextWizard);
		step(WizardLoginActivity.class);
	}

	/**
	 * Starts the screen that the newest step launches and appends it, so the last entry of steps
	 * is always the screen on top.
	 */
	private Activity step(Class<? extends Activity> type) {
		steps.add(next(steps.get(steps.size() - 1), type));
		return steps.get(steps.size() - 1);
	}

	/** The account step done: each step closes with its result, and the start screen opens Home. */
	private void endsOnHomeFollowing(String teams, String players) {
		// Goes from the top screen down to index 1. Each screen must be finishing before back
		// hands its result to the screen below it, otherwise the result could be read before it is
		// set.
		for (int i = steps.size() - 1; i > 0; i--) {
			StandIn.await(steps.get(i)::isFinishing);
			back(steps.get(i), steps.get(i - 1));
		}
		// The start screen opens Home only after every step has closed, so this fails if any step
		// stays open.
		next(steps.get(0), HomeActivity.class);
		UserProfile profile = AccountsFlow.profile();
		assertEquals(teams, names(profile.favoriteTeams));
		assertEquals(players, names(profile.favoritePlayers));
	}

	/**
	 * Collects the item ids in list order in List.toString form, so ids 2 and 3 give "[2, 3]" and
	 * the order in the profile counts.
	 */
	private static String names(List<? extends ModelItem> items) {
		List<String> ids = new ArrayList<>();
		for (ModelItem item : items)
			ids.add(item.item_id);
		return ids.toString();
	}

	@Test
	public void guestEndsOnHomeWithTheChosenTeamsAndPlayersFollowed() {
		// Skipping login leaves a guest, so the session stays phantom while the wizard choices are
		// still saved.
		click(steps.get(4), R.id.buttonSkipLogin);
		endsOnHomeFollowing("[2, 3]", "[101]");
		assertTrue(session.isPhantomSession());
	}

	@Test
	public void registeringAtTheAccountStepFollowsTheChosenTeamsWithTheNewAccount() {
		click(steps.get(4), R.id.wizard_register);
		Activity register = step(RegisterActivity.class);
		type(register, R.id.name, "Rita");
		type(register, R.id.surname, "Sol");
		type(register, R.id.nick, "ritasol");
		type(register, R.id.email, "rita@example.com");
		type(register, R.id.email2, "rita@example.com");
		type(register, R.id.password1, "secret1");
		type(register, R.id.password2, "secret1");
		// The birthday set next uses DatePicker's zero-based month, so 4 means May.
		register.findViewById(R.id.female).performClick();
		((DatePicker) register.findViewById(R.id.birthday)).updateDate(1995, 4, 10);
		click(register, R.id.register);
		// The registration-done dialog has to be confirmed before the register screen finishes
		// with its result.
		AccountsFlow.press(R.string.registration_done, DialogInterface.BUTTON_POSITIVE);
		// The register screen is taken out of steps so that the unwinding starts at the account
		// step, after back has handed that step the register result.
		steps.remove(register);
		back(register, steps.get(4));

		endsOnHomeFollowing("[2, 3]", "[101]");
		assertFalse(session.isPhantomSession());
		assertEquals("ritasol", AccountsFlow.profile().userName);
	}

	@Test
	public void aReturningFacebookUserEndsOnHomeWithTheAccountsTeams() {
		// The returning account keeps its own teams, so "[1, 2]" replaces the wizard's team
		// choices, while the chosen player "[101]" is still followed.
		LoginButton.setLoginUser(new GraphUser("fb-1", "Demo", "Fan", "demo@example.com", "male", "05/17/1990"));
		click(steps.get(4), R.id.login_button);
		endsOnHomeFollowing("[1, 2]", "[101]");
		assertEquals("demo", AccountsFlow.profile().userName);
	}

	@Test
	public void aReturningFacebookUserWhoSharesNoBirthdayEndsOnHome() {
		// A null birthday must not stop the login; this test only checks that Home is reached.
		LoginButton.setLoginUser(new GraphUser("fb-1", "Demo", "Fan", "demo@example.com", "male", null));
		click(steps.get(4), R.id.login_button);
		endsOnHomeFollowing("[1, 2]", "[101]");
	}

	@Test
	public void aLateAnswerToEarlierSearchTextLeavesTheLaterResults() {
		// subList(1, 3) is the favourite-team screen and the add-teams screen, and both search
		// through main/wizardSearchTeams.
		for (Activity search : steps.subList(1, 3)) {
			ListView found = (ListView) search.findViewById(R.id.list_teams_and_players);
			// Delays the next reply on that path by 1500, so the answer to "a" arrives after the
			// answer to "az".
			standIn.server.delayNext("main/wizardSearchTeams", 1500);
			type(search, R.id.editText_search, "a");
			type(search, R.id.editText_search, "az");
			StandIn.await(() -> found.getAdapter().getCount() == 1);
			// The answer to "a" comes in meanwhile.
			for (int i = 0; i < 50; i++)
				StandIn.idle(50);
			// The loop idles 50 times 50, which is 2500, longer than the 1500 delay, so the stale
			// reply has come in before the count is checked. The class name labels a failure with
			// the screen under test.
			assertEquals(search.getLocalClassName(), 1, found.getAdapter().getCount());
		}
	}
}
