package com.elvovel;

import static com.elvovel.AccountsFlow.back;
import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovel.model.Team;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 7 job 1: the first-run wizard of a fresh install without default team. */
@RunWith(RobolectricTestRunner.class)
public class AccountsWizardTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Session session = Session.getInstance();

	@Test
	public void guestWizardEndsOnHomeWithTheChosenTeamsAndPlayersFollowed() throws Exception {
		AccountsFlow.noDefaultTeam();
		System.err.println("T1 " + System.currentTimeMillis());
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		System.err.println("T2 " + System.currentTimeMillis());
		WizardStartActivity start = next(init, WizardStartActivity.class);
		System.err.println("T3 " + System.currentTimeMillis());
		click(start, R.id.wizard_start_create_profile);
		System.err.println("T4 " + System.currentTimeMillis());

		WizardFavoriteTeam favorite = next(start, WizardFavoriteTeam.class);
		System.err.println("T5 " + System.currentTimeMillis());
		row(favorite, R.id.list_teams_and_players, R.id.favoritestar, "Azul CF").performClick();
		System.err.println("T6 " + System.currentTimeMillis());
		click(favorite, R.id.buttonNextWizard);
		System.err.println("T7 " + System.currentTimeMillis());

		WizardAddTeamsActivity teams = next(favorite, WizardAddTeamsActivity.class);
		System.err.println("T8 " + System.currentTimeMillis());
		row(teams, R.id.list_teams_and_players, R.id.followLayout, "Verde UD").performClick();
		System.err.println("T9 " + System.currentTimeMillis());
		click(teams, R.id.buttonNextWizard);
		System.err.println("T10 " + System.currentTimeMillis());

		WizardAddPlayersActivity players = next(teams, WizardAddPlayersActivity.class);
		System.err.println("T11 " + System.currentTimeMillis());
		row(players, R.id.list_teams_and_players, R.id.followLayout, "Pablo Rueda").performClick();
		System.err.println("T12 " + System.currentTimeMillis());
		click(players, R.id.buttonNextWizard);
		System.err.println("T13 " + System.currentTimeMillis());

		WizardLoginActivity account = next(players, WizardLoginActivity.class);
		System.err.println("T14 " + System.currentTimeMillis());
		click(account, R.id.buttonSkipLogin);
		System.err.println("T15 " + System.currentTimeMillis());
		StandIn.await(account::isFinishing);
		System.err.println("T16 " + System.currentTimeMillis());
		back(account, players);
		System.err.println("T17 " + System.currentTimeMillis());
		back(players, teams);
		System.err.println("T18 " + System.currentTimeMillis());
		back(teams, favorite);
		System.err.println("T19 " + System.currentTimeMillis());
		back(favorite, start);
		System.err.println("T20 " + System.currentTimeMillis());
		HomeActivity home = next(start, HomeActivity.class);
		System.err.println("T21 " + System.currentTimeMillis());

		assertTrue(session.getToken(home) != null && session.isPhantomSession());
		System.err.println("T22 " + System.currentTimeMillis());
		StandIn.await(() -> session.getUserProfile().userName != null);
		System.err.println("T23 " + System.currentTimeMillis());
		List<String> followed = new ArrayList<>();
		System.err.println("T24 " + System.currentTimeMillis());
		for (Team team : session.getUserProfile().favoriteTeams)
			followed.add(team.teamName);
		System.err.println("T25 " + System.currentTimeMillis());
		assertEquals("[Azul CF, Verde UD]", followed.toString());
		System.err.println("T26 " + System.currentTimeMillis());
		assertEquals("Pablo Rueda", session.getUserProfile().favoritePlayers.get(0).playerName);
		System.err.println("T27 " + System.currentTimeMillis());
	}
}
