/*
 * Covers the score prediction screen, PorrielaActivity, and the MyBetsActivity list it opens. It
 * checks the ranking rows, sending and then editing a prediction, the guest and no-open-bet cases,
 * and recovery after failed requests. Some tests stop and restart the API server on the same port,
 * or reseed it from a temp copy of its data, to force failures and short pages. The helpers row,
 * bet and dialog are shared: row builds a list row, bet fills both scores and presses send, and
 * dialog reads the latest alert. Two tests call onScroll by hand to act as a scroll to the end of
 * the ranking list.
 */
package com.elvovel;

import static com.elvovel.MatchesFlow.string;
import static com.elvovel.MatchesFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvovel.model.MyBet;
import com.elvovel.widget.MyBetsAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Score predictions with their ranking (issue 10, job 7) and the user's own predictions (job 8). */
@RunWith(RobolectricTestRunner.class)
public class MatchesPorrielaTest {
	@Rule public StandIn standIn = new StandIn();

	/**
	 * Asks the adapter for a fresh row instead of reading a laid-out child, so any position can be
	 * checked even when it is off screen.
	 */
	private static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/**
	 * Fills both score fields and presses send; an empty string leaves that field blank.
	 */
	private static void bet(PorrielaActivity porriela, String home, String away) {
		((EditText) porriela.findViewById(R.id.editTextHome)).setText(home);
		((EditText) porriela.findViewById(R.id.editTextAway)).setText(away);
		porriela.findViewById(R.id.buttonSendBet).performClick();
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Job 7 and job 8: from the bet button of the next match to a sent, then editable prediction, the ranking and my bets. */
	@Test
	public void predictionIsSentRankedAndListedInMyBets() {
		HomeActivity home = MatchesFlow.launchAs("demo", "demo123");
		// Picks, among the MatchesFragment pages, the match card whose home team reads AZUL CF.
		View card = MatchesFlow.fragment(home, MatchesFragment.class, f -> "AZUL CF".equals(text(f.getView(), R.id.textViewTeamHome))).getView();
		card.findViewById(R.id.buttonBet).performClick();
		// Choosing the home side is refused with the team dialog and starts no activity, so the
		// bet button is pressed again before the away side is chosen.
		card.findViewById(R.id.localTeamSelector).performClick();
		assertEquals(string(R.string.participate_in_your_team), dialog());
		assertNull(shadowOf(home).getNextStartedActivity());
		card.findViewById(R.id.buttonBet).performClick();
		card.findViewById(R.id.awayTeamSelector).performClick();
		// Choosing the away side opens the prediction screen for page 1.
		PorrielaActivity porriela = (PorrielaActivity) MatchesFlow.next(home);
		assertEquals("1", porriela.getIntent().getStringExtra("EXTRA_PAGE_FANSCUP_ID"));

		StandIn.await(() -> porriela.findViewById(R.id.buttonSendBet).isEnabled());
		assertEquals("Azul CF", text(porriela, R.id.textViewTeamHome));
		assertEquals("Rojo FC", text(porriela, R.id.textViewTeamAway));
		assertEquals(string(R.string.send_bet).toUpperCase(), text(porriela, R.id.buttonSendBet));
		ListView ranking = (ListView) porriela.findViewById(R.id.listView);
		// Six rows: the four ranked users plus one row before them and one after.
		StandIn.await(() -> ranking.getAdapter().getCount() == 1 + 4 + 1);
		// Row 1 holds position 2 and row 2 holds position 1, so the row order does not follow the
		// ranking position.
		assertEquals("2", row(ranking, 1, R.id.TextViewPosition));
		assertEquals("demo", row(ranking, 1, R.id.textViewUserName));
		assertEquals("3", row(ranking, 1, R.id.textViewTotalPoints));
		assertEquals("1", row(ranking, 2, R.id.TextViewPosition));
		assertEquals("goldfan", row(ranking, 2, R.id.textViewUserName));
		assertEquals("4", row(ranking, 2, R.id.textViewTotalPoints));

		// A missing away score is refused with a toast, and no bet is sent.
		bet(porriela, "2", "");
		assertEquals(string(R.string.empty_bet), ShadowToast.getTextOfLatestToast());
		bet(porriela, "2", "1");
		// After a successful send the button changes to edit, and the fields keep the scores that
		// were sent.
		StandIn.await(() -> string(R.string.edit_bet).toUpperCase().equals(text(porriela, R.id.buttonSendBet)));
		assertEquals(string(R.string.bet_sent_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(porriela, R.id.editTextHome));
		assertEquals("1", text(porriela, R.id.editTextAway));

		porriela.findViewById(R.id.buttonViewMyBets).performClick();
		MyBetsActivity myBets = (MyBetsActivity) MatchesFlow.next(porriela);
		assertEquals("1", myBets.getIntent().getStringExtra("EXTRA_PAGE_FANSCUP_ID_MY_BETS"));
		ListView bets = (ListView) myBets.findViewById(R.id.listView);
		StandIn.await(() -> bets.getAdapter().getCount() == 4);
		assertEquals(string(R.string.points).toUpperCase(), text(myBets, R.id.textViewHeaderPoints));
		// Row 0 has no match result yet, shown as " - "; row 3 has a 2-1 result that matches the
		// bet and earns 3 points.
		assertEquals(" - ", row(bets, 0, R.id.textViewMatch));
		assertEquals("2 - 1", row(bets, 0, R.id.textViewBets));
		assertEquals("2 - 1", row(bets, 3, R.id.textViewMatch));
		assertEquals("2 - 1", row(bets, 3, R.id.textViewBets));
		assertEquals("3", row(bets, 3, R.id.textViewPoints));
	}

	private static PorrielaActivity porriela(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PorrielaActivity.class).putExtra("EXTRA_PAGE_FANSCUP_ID", page);
		return Robolectric.buildActivity(PorrielaActivity.class, intent).setup().get();
	}

	/** A guest is asked to log in before sending; a page with no open bet shows so and cannot send. */
	@Test
	public void guestMustLogInAndNoOpenBetCannotBeSent() {
		MatchesFlow.launch();
		// Page 1 has an open bet, so send becomes enabled even for a guest, and sending then asks
		// for a login.
		PorrielaActivity guest = porriela("1");
		StandIn.await(() -> guest.findViewById(R.id.buttonSendBet).isEnabled());
		bet(guest, "1", "0");
		assertEquals(string(R.string.login_required_msg), dialog());

		// Page 5 has no open bet: the no-bet text shows, the bet frame is hidden and send stays
		// disabled.
		PorrielaActivity closed = porriela("5");
		StandIn.await(() -> closed.findViewById(R.id.textViewNoBet).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, closed.findViewById(R.id.frameLayoutBet).getVisibility());
		assertFalse(closed.findViewById(R.id.buttonSendBet).isEnabled());
	}

	/** A ranking page that failed is asked for again on the next scroll to the bottom. */
	@Test
	public void failedRankingPageIsRetriedOnScroll() {
		MatchesFlow.launchAs("demo", "demo123");
		// Keeps the port so the server can be started again on the address the app already uses.
		int port = standIn.server.getPort();
		standIn.server.stop();
		PorrielaActivity porriela = porriela("1");
		ListView ranking = (ListView) porriela.findViewById(R.id.listView);
		// The toast shows that the ranking request failed while the server was down.
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
		standIn.server = ApiServer.start(port);
		// Logs in again against the restarted server before the retry.
		MatchesFlow.logIn("demo", "demo123");
		// A visible count equal to the total count makes the call look like a scroll to the end of
		// the list, which leads to the retry.
		porriela.onScroll(ranking, 0, ranking.getCount(), ranking.getCount());
		StandIn.await(() -> ranking.getAdapter().getCount() == 1 + 4 + 1);
		assertEquals("demo", row(ranking, 3, R.id.textViewUserName));
	}

	/** A bet that failed to load ends its spinner, and is shown when the refresh after logging in loads it. */
	@Test
	public void betThatFailedToLoadShowsAfterLoggingIn() {
		MatchesFlow.launch();
		// Makes the next current-bet request answer with HTTP status 500.
		standIn.server.answerNext("bets/getCurrentBetFanscup", 500);
		PorrielaActivity porriela = porriela("1");
		StandIn.await(() -> porriela.findViewById(R.id.textViewNoBet).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, porriela.findViewById(R.id.progressBar).getVisibility());
		MatchesFlow.logIn("demo", "demo123");
		// The test sends this broadcast by hand after logging in, and the screen reloads the bet
		// in response.
		LocalBroadcastManager.getInstance(porriela).sendBroadcast(new Intent("event-user-logged-in"));
		StandIn.await(() -> porriela.findViewById(R.id.buttonSendBet).isEnabled());
		assertEquals(View.VISIBLE, porriela.findViewById(R.id.frameLayoutBet).getVisibility());
		assertEquals(View.GONE, porriela.findViewById(R.id.textViewNoBet).getVisibility());
	}

	/** When the last page of the ranking is full, the empty page after it ends paging. */
	@Test
	public void emptyPageAfterAFullLastPageEndsPaging() throws Exception {
		Path data = Files.createTempFile("data", ".json");
		// Copies the seed data into a temp file with page size 3 instead of 5, so the first
		// ranking page is full.
		String seed = new String(Files.readAllBytes(Paths.get("stubs/api-server/data.json")), StandardCharsets.UTF_8);
		Files.write(data, seed.replace("\"page_size\": 5", "\"page_size\": 3").getBytes(StandardCharsets.UTF_8));
		int port = standIn.server.getPort();
		standIn.server.stop();
		// The property is set only around the restart and cleared straight after, so servers
		// started later use the default seed.
		System.setProperty("apiserver.data", data.toString());
		standIn.server = ApiServer.start(port);
		System.clearProperty("apiserver.data");

		MatchesFlow.launch();
		PorrielaActivity porriela = porriela("1");
		ListView ranking = (ListView) porriela.findViewById(R.id.listView);
		// One row before and one after the three users of the first page.
		StandIn.await(() -> ranking.getAdapter().getCount() == 1 + 3 + 1);
		View more = ranking.findViewById(R.id.progress);
		// onScroll is called again on every check of the wait, because each call may ask for the
		// next page; the wait ends when the footer spinner turns INVISIBLE.
		StandIn.await(() -> {
			porriela.onScroll(ranking, 0, ranking.getCount(), ranking.getCount());
			return more.getVisibility() == View.INVISIBLE;
		});
		// The empty page adds no rows.
		assertEquals(1 + 3 + 1, ranking.getAdapter().getCount());
	}

	/** A recycled bet row whose bet has no badges shows the plain shield, not the previous bet's badges. */
	@Test
	public void recycledBetRowWithoutBadgesDropsThePreviousOnes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = context.getString(R.string.config_api_base_url) + "/img/red.png";
		ArrayList<MyBet> bets = new ArrayList<MyBet>();
		// The first bet has both badge URLs and the second has none.
		bets.add(new MyBet(new JSONObject().put("ruta_escudo_casa", url).put("ruta_escudo_fuera", url)));
		bets.add(new MyBet(new JSONObject()));
		MyBetsAdapter adapter = new MyBetsAdapter(context, bets);
		View row = adapter.getView(0, null, new FrameLayout(context));
		ImageView home = (ImageView) row.findViewById(R.id.imageViewBadgeHome);
		ImageView away = (ImageView) row.findViewById(R.id.imageViewBadgeAway);
		// Waits until both badges have loaded from the URL and replaced the default shield.
		StandIn.await(() -> shadowOf(home.getDrawable()).getCreatedFromResId() != R.drawable.shield
				&& shadowOf(away.getDrawable()).getCreatedFromResId() != R.drawable.shield);

		// Passing the old row as convertView must make the adapter reuse it for the second bet.
		assertSame(row, adapter.getView(1, row, null));
		// Gives any load still running for the old URL time to finish, so a late overwrite of the
		// shield would show up here.
		StandIn.idle(300);
		assertEquals(R.drawable.shield, shadowOf(home.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.shield, shadowOf(away.getDrawable()).getCreatedFromResId());
	}
}
