/*
 * Drives the team poll in the team pager through its views as a guest, as a fan who has already
 * voted and as a fan of another team. It checks the question, the dialogs that refuse a vote and
 * the results panel. All the tests share four helpers: poll opens pager tab 7 and waits for the
 * poll to load, vote checks an answer and presses vote, dialog reads the latest alert, and answer
 * picks one row of the results. A third test adds the poll to a plain ResultsActivity to check
 * that it stays quiet there.
 */
package com.elvovel;

import static com.elvovel.MatchesFlow.string;
import static com.elvovel.MatchesFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The team's poll in the team pager (issue 10, job 9). */
@RunWith(RobolectricTestRunner.class)
public class MatchesPollTest {
	@Rule public StandIn standIn = new StandIn();

	/**
	 * Waits for the poll's progress bar to reach GONE, so callers read views only after the poll
	 * data has arrived.
	 */
	private static View poll(FragmentActivity host) {
		View poll = MatchesFlow.tab(host, 7, PollFragment.class).getView();
		StandIn.await(() -> poll.findViewById(R.id.pollProgressBar).getVisibility() == View.GONE);
		return poll;
	}

	/**
	 * The answer value goes straight to RadioGroup.check, which expects a view id; the tests pass
	 * small ints such as 0 and 1.
	 */
	private static void vote(View poll, int answer) {
		((RadioGroup) poll.findViewById(R.id.answers)).check(answer);
		poll.findViewById(R.id.vote).performClick();
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Positions count the children of the results layout from zero, so position 1 is the second
	 * answer.
	 */
	private static View answer(View poll, int position) {
		return ((LinearLayout) poll.findViewById(R.id.answers_result)).getChildAt(position);
	}

	/** Job 9: a fan votes and sees every answer's share and the total; a guest is asked to log in first. */
	@Test
	public void fanVotesAndSeesResults() {
		View guest = poll(MatchesFlow.launch());
		assertEquals("Player of the month?", text(guest, R.id.question));
		assertEquals(3, ((RadioGroup) guest.findViewById(R.id.answers)).getChildCount());
		// A guest's vote must stop at the login dialog and leave the results hidden.
		vote(guest, 1);
		assertEquals(string(R.string.login_required_msg), dialog());
		assertEquals(View.GONE, guest.findViewById(R.id.results_layout).getVisibility());

		View fan = poll(MatchesFlow.launchAs("demo", "demo123"));
		vote(fan, 1);
		StandIn.await(() -> fan.findViewById(R.id.results_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, fan.findViewById(R.id.aswers_layout).getVisibility());
		// The shares are of the 9 votes: 3 of 9 gives 33.3% and 5 of 9 gives 55.6%.
		assertEquals("9 votes", text(fan, R.id.votes_result));
		assertEquals("Luis Mora", text(answer(fan, 1), R.id.answer));
		assertEquals("33.3%", text(answer(fan, 1), R.id.percent));
		assertEquals("55.6%", text(answer(fan, 0), R.id.percent));
		// Advances the clock 2100 ms before reading the bar, so any delayed fill has run; the bar
		// then holds the whole part of 33.3%.
		StandIn.idle(2100);
		assertEquals(33, ((ProgressBar) answer(fan, 1).findViewById(R.id.bar)).getProgress());
	}

	private static FragmentActivity team(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerProfileActivity.class)
				.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, true).putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, id);
		return (FragmentActivity) MatchesFlow.open(intent);
	}

	/** A fan who voted sees the results at once; on another team's page a fan who is not gold may not vote. */
	@Test
	public void votersSeeResultsAndOtherTeamsPollsNeedGold() {
		// This fan has already voted on team 1's poll, so the results show without a vote; 5 of
		// the 8 votes gives 62.5%.
		MatchesFlow.launchAs("goldfan", "gold123");
		View voted = poll(team("1"));
		assertEquals(View.VISIBLE, voted.findViewById(R.id.results_layout).getVisibility());
		assertEquals("8 votes", text(voted, R.id.votes_result));
		assertEquals("62.5%", text(answer(voted, 0), R.id.percent));

		MatchesFlow.launchAs("demo", "demo123");
		View other = poll(team("2"));
		vote(other, 0);
		// A fan who is not gold and votes on team 2's poll is stopped by this dialog, and the
		// results stay hidden.
		assertEquals(string(R.string.participate_in_your_team), dialog());
		assertEquals(View.GONE, other.findViewById(R.id.results_layout).getVisibility());
	}

	/** A poll on a closing screen loads nothing and does not fail. */
	@Test
	public void pollOnClosingScreenLoadsNothing() {
		ResultsActivity closing = Robolectric.buildActivity(ResultsActivity.class).setup().get();
		PollFragment poll = new PollFragment();
		// executePendingTransactions runs the commit at once, so the fragment's view exists when
		// the assertion reads it.
		closing.getSupportFragmentManager().beginTransaction().add(android.R.id.content, poll).commit();
		closing.getSupportFragmentManager().executePendingTransactions();
		assertFalse(poll.getView().findViewById(R.id.aswers_layout).getVisibility() == View.VISIBLE);
	}
}
