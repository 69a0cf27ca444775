/*
 * Checks the match cards that MatchesFragment shows in a team feed. It covers what a played,
 * pending, postponed or pre-season card displays and which intent its board selector or bet button
 * starts. Cards come from the launched Home feed or a team profile, found by their upper-case home
 * label, or host builds them straight from match JSON. Most checks read the started intent from
 * the host's shadow without opening it, and the test that follows it into the chat screen opens it
 * through MatchesFlow. A team without a page gets an error toast and starts nothing.
 */
package com.elvovel;

import static com.elvovel.MatchesFlow.string;
import static com.elvovel.MatchesFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.elvovel.model.Match;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Followed-match cards of a team feed (issue 10, job 1) and the chat board of an off-season team (job 3). */
@RunWith(RobolectricTestRunner.class)
public class MatchesCardTest {
	@Rule public StandIn standIn = new StandIn();

	/**
	 * The card shows its home team in upper case, so callers pass names such as "ROJO FC".
	 */
	private static MatchesFragment card(FragmentActivity host, String homeTeam) {
		return MatchesFlow.fragment(host, MatchesFragment.class, f -> homeTeam.equals(text(f.getView(), R.id.textViewTeamHome)));
	}

	/** Job 1: played and pending cards; the board opens the chosen team's match, the bet button asks a guest to log in. */
	@Test
	public void cardsOpenTheMatchOfTheChosenTeamAndTheBet() {
		// Launching without logging in leaves a guest session, which the bet-button check depends
		// on.
		HomeActivity home = MatchesFlow.launch();
		View played = card(home, "ROJO FC").getView();
		assertEquals("VERDE UD", text(played, R.id.textViewTeamAway));
		assertEquals("2 - 1", text(played, R.id.textViewMatchResult));
		assertEquals(string(R.string.played), text(played, R.id.textViewMatchStatus));
		assertEquals("1 comments", text(played, R.id.chat_num_comments));
		// A played match has no bet button.
		assertEquals(View.GONE, played.findViewById(R.id.buttonBet).getVisibility());

		// Tapping the chat area shows the selector for choosing which team's board to open.
		played.findViewById(R.id.chat_layout).performClick();
		assertEquals(View.VISIBLE, played.findViewById(R.id.board_selector).getVisibility());
		assertEquals("ROJO FC", text(played, R.id.localTeamName));
		// Choosing the home team starts MatchActivity for match 503 on page 1 and hides the
		// selector again.
		played.findViewById(R.id.localTeamSelector).performClick();
		Intent match = shadowOf(home).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("503", match.getStringExtra("matchId"));
		assertEquals("1", match.getStringExtra("pageId"));
		assertEquals(View.GONE, played.findViewById(R.id.board_selector).getVisibility());

		View pending = card(home, "AZUL CF").getView();
		// A pending card shows the bet label in place of a score and its kick-off as day/month and
		// time.
		assertEquals(string(R.string.bet).toUpperCase(), text(pending, R.id.textViewMatchResult));
		assertTrue(text(pending, R.id.textViewMatchStatus).matches("\\d\\d/\\d\\d 18:00"));
		// The bet button first asks for a team. As a guest, choosing one shows the login-required
		// dialog, starts nothing and resets the prompt.
		pending.findViewById(R.id.buttonBet).performClick();
		assertEquals(string(R.string.must_choose_a_team), text(pending, R.id.what_match_board));
		pending.findViewById(R.id.awayTeamSelector).performClick();
		assertEquals(string(R.string.login_required_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(string(R.string.select_your_team), text(pending, R.id.what_match_board));
	}

	/** Job 3: a team's pre-season card is its chat board: it opens at once, with only the comments tab. */
	@Test
	public void offSeasonCardOpensTheTeamChat() {
		MatchesFlow.launchAs("goldfan", "gold123");
		Intent profile = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerProfileActivity.class)
				.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, true)
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, "3")
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, "Verde UD");
		// open builds the profile screen from this intent, the way the app's own navigation would.
		TeamPlayerProfileActivity team = (TeamPlayerProfileActivity) MatchesFlow.open(profile);
		View board = card(team, "VERDE UD").getView();
		assertEquals(string(R.string.chat).toUpperCase(), text(board, R.id.textViewMatchResult));
		assertEquals(View.GONE, board.findViewById(R.id.textViewCompetition).getVisibility());
		assertEquals(View.GONE, board.findViewById(R.id.buttonBet).getVisibility());
		// A chat board opens at once, so the selector never appears.
		board.findViewById(R.id.buttonMatch).performClick();
		assertEquals(View.GONE, board.findViewById(R.id.board_selector).getVisibility());

		MatchActivity chat = (MatchActivity) MatchesFlow.next(team);
		assertEquals("Pretemporada", chat.getSupportActionBar().getTitle());
		assertEquals(1, ((ViewPager) chat.findViewById(R.id.pager)).getAdapter().getCount());
		// The board shows the chat label where a score would be.
		StandIn.await(() -> string(R.string.chat).equals(text(chat, R.id.result)));
		View comments = MatchesFlow.fragment(chat, CommentsFragment.class, f -> true).getView();
		((EditText) comments.findViewById(R.id.comment)).setText("Ready for the new season");
		comments.findViewById(R.id.send).performClick();
		// The first comment on the board makes the indicator read one.
		StandIn.await(() -> "COMMENTS (1)".equals(text(chat, R.id.indicator)));
	}

	/**
	 * Adds the card built from the JSON to Home's content view and commits it at once, so its view
	 * exists when it is returned.
	 */
	private static MatchesFragment host(HomeActivity home, String match) throws Exception {
		MatchesFragment card = MatchesFragment.newInstance(new Match(new JSONObject(match)));
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		return card;
	}

	/** Each team of the selector opens with its own page and only when it has one; off-season names make chat boards. */
	@Test
	public void selectorsCheckTheirOwnPageAndOffSeasonNamesMakeChatBoards() throws Exception {
		HomeActivity home = MatchesFlow.launch();
		// This status id gives the postponed label, and the away team has a null page id.
		View card = host(home, "{match_id:'900', match_status_id:'7', team_home:'Uno', team_away:'Dos', competition:'Cup', "
				+ "match_date:'01/02/2030 20:00', num_tvs:'0', page_fanscup_id_local:'1', page_fanscup_id_visitante:null}").getView();
		assertEquals(string(R.string.postponed), text(card, R.id.textViewMatchStatus));
		card.findViewById(R.id.buttonMatch).performClick();
		// Without an away page the selector shows the internal-error toast and starts nothing,
		// while the home team still opens page 1.
		card.findViewById(R.id.awayTeamSelector).performClick();
		assertEquals(string(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		card.findViewById(R.id.localTeamSelector).performClick();
		assertEquals("1", shadowOf(home).getNextStartedActivity().getStringExtra("pageId"));

		// The away name, trailing space included, makes this a pre-season chat board. The chat
		// area opens the home page "2" directly, with the chat flag set and that name as the
		// title.
		card = host(home, "{match_id:'901', match_status_id:'3', team_home:'Uno', team_away:'Pre-stagione ', competition:'Cup', "
				+ "match_date:'', num_tvs:'1', page_fanscup_id_local:'2', page_fanscup_id_visitante:'3'}").getView();
		assertEquals(string(R.string.chat).toUpperCase(), text(card, R.id.textViewMatchResult));
		card.findViewById(R.id.chat_layout).performClick();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals("2", chat.getStringExtra("pageId"));
		assertTrue(chat.getBooleanExtra("is real chat board team", false));
		assertEquals("Pre-stagione ", chat.getStringExtra("action bar title"));
	}

	/** A card recreated from saved state, as after a rotation, still shows its match and opens it. */
	@Test
	public void cardRecreatedFromSavedStateKeepsItsMatch() throws Exception {
		HomeActivity home = MatchesFlow.launch();
		// A second Home built from the same intent hosts the card, so the test holds the
		// controller it recreates.
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
		MatchesFragment card = MatchesFragment.newInstance(new Match(new JSONObject("{match_id:'900', match_status_id:'3', team_home:'Uno', "
				+ "team_away:'Dos', competition:'Cup', match_date:'01/02/2030 20:00', num_tvs:'0', page_fanscup_id_local:'1', page_fanscup_id_visitante:'2'}")));
		// The tag lets the card be found again after the activity is recreated.
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, card, "card").commit();
		screen.get().getSupportFragmentManager().executePendingTransactions();
		// Recreation rebuilds the card from saved state; it must still show its home team and open
		// match 900 from the away selector.
		screen.recreate();
		View restored = screen.get().getSupportFragmentManager().findFragmentByTag("card").getView();
		assertEquals("UNO", text(restored, R.id.textViewTeamHome));
		restored.findViewById(R.id.buttonMatch).performClick();
		restored.findViewById(R.id.awayTeamSelector).performClick();
		assertEquals("900", shadowOf(screen.get()).getNextStartedActivity().getStringExtra("matchId"));
	}
}
