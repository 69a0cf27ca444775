/*
 * Checks the team's calendar, league table and latest results, both as tabs 6, 5 and 4 of the home
 * pager and together inside ResultsActivity, opened from the match centre's menu. The calendar
 * test steps between match days with previous and next and reads each day's rows and the arrow
 * icons. The table and results tests read fresh rows from the list adapters, including the striped
 * background and the intent that opens a match. Two tests use MatchesDayAdapter directly with
 * inline JSON to check pending scores, midnight times and recycled rows without shields.
 */
package com.elvovel;

import static com.elvovel.MatchesFlow.string;
import static com.elvovel.MatchesFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvovel.widget.MatchesDayAdapter;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calendar, league table and latest results of the team (issue 10, jobs 4 to 6), in the team pager and in one screen. */
@RunWith(RobolectricTestRunner.class)
public class MatchesResultsTest {
	@Rule public StandIn standIn = new StandIn();

	/**
	 * Builds a fresh row view for any position, whether or not it is laid out.
	 */
	private static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/**
	 * Returns the resource id the image button's drawable was made from, so icons are compared by
	 * resource.
	 */
	private static int icon(View root, int id) {
		return shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Job 4: the calendar opens at the current match day and steps through the days, stopping at the last. */
	@Test
	public void calendarStepsThroughMatchDays() {
		View calendar = MatchesFlow.tab(MatchesFlow.launch(), 6, CalendarFragment.class).getView();
		ListView list = (ListView) calendar.findViewById(R.id.list);
		// The calendar opens at match day 3, which has two matches.
		StandIn.await(() -> String.format(string(R.string.match_day), "3").equals(text(calendar, R.id.day)));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Amarillo CD", row(list, 0, R.id.home));
		assertEquals("1 - 1", row(list, 0, R.id.result));
		// The second match of the day has no result yet, so it shows VS.
		assertEquals("VS", row(list, 1, R.id.result));
		calendar.findViewById(R.id.previous).performClick();
		assertEquals(String.format(string(R.string.match_day), "2"), text(calendar, R.id.day));
		assertEquals("Rojo FC", row(list, 0, R.id.home));
		// Two steps forward from day 2 reach day 4, the last day, where the next icon changes to
		// ic_content_none.
		calendar.findViewById(R.id.next).performClick();
		calendar.findViewById(R.id.next).performClick();
		assertEquals(R.drawable.ic_content_none, icon(calendar, R.id.next));
		// A further press of next stays on day 4.
		calendar.findViewById(R.id.next).performClick();
		assertEquals(String.format(string(R.string.match_day), "4"), text(calendar, R.id.day));
		assertEquals("Azul CF", row(list, 0, R.id.home));
		assertEquals(R.drawable.ic_content_prev, icon(calendar, R.id.previous));
		// Calendar rows are not clickable.
		assertFalse(list.getAdapter().isEnabled(0));
	}

	/** Job 5: the league table of the team's competition, striped. */
	@Test
	public void tableShowsTheCompetitionStandings() {
		View table = MatchesFlow.tab(MatchesFlow.launch(), 5, ClassificationFragment.class).getView();
		ListView list = (ListView) table.findViewById(R.id.list);
		// Four teams are listed, and row 0 is the leader.
		StandIn.await(() -> list.getAdapter().getCount() == 4);
		assertEquals("Demo League", text(table, R.id.competition));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(first, R.id.position));
		assertEquals("Rojo FC", text(first, R.id.team));
		assertEquals("2", text(first, R.id.played));
		assertEquals("4", text(first, R.id.scored));
		assertEquals("6", text(first, R.id.points));
		assertEquals("Verde UD", row(list, 1, R.id.team));
		// Row 1 is the striped row, with a light_gray background.
		int odd = ((ColorDrawable) list.getAdapter().getView(1, null, list).findViewById(R.id.container).getBackground()).getColor();
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.light_gray), odd);
	}

	/** Job 6: the team's latest results, newest first; a row opens its match. */
	@Test
	public void resultsOpenTheirMatch() {
		HomeActivity home = MatchesFlow.launch();
		ListView list = (ListView) MatchesFlow.tab(home, 4, ResultsMatchesFragment.class).getView().findViewById(R.id.list);
		StandIn.await(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Verde UD", text(first, R.id.away));
		assertEquals("2 - 1", text(first, R.id.result));
		assertEquals("Demo League", text(first, R.id.competition));
		assertEquals(string(R.string.access_to_match), text(first, R.id.secondary));
		// Clicking a result opens its match by id and passes no page id.
		list.performItemClick(first, 0, 0);
		Intent match = shadowOf(home).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("503", match.getStringExtra("matchId"));
		assertNull(match.getStringExtra("pageId"));
	}

	/** The match centre's menu opens calendar, table and results together in one screen. */
	@Test
	public void matchMenuOpensCalendarTableAndResultsInOneScreen() {
		MatchesFlow.launch();
		// Opens the match centre directly with match and page ids, then uses its results menu
		// item.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchId", "503").putExtra("pageId", "1");
		MatchActivity match = Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
		shadowOf(match).clickMenuItem(R.id.results);
		ResultsActivity results = (ResultsActivity) MatchesFlow.next(match);
		// The indicator starts on the calendar tab.
		assertEquals(string(R.string.calendar).toUpperCase(), text(results, R.id.indicator));
		View table = MatchesFlow.fragment(results, ClassificationFragment.class, f -> true).getView();
		// The table and the calendar each load their data inside the one ResultsActivity.
		StandIn.await(() -> "Demo League".equals(text(table, R.id.competition)) && ((ListView) table.findViewById(R.id.list)).getCount() == 4);
		View calendar = MatchesFlow.fragment(results, CalendarFragment.class, f -> true).getView();
		StandIn.await(() -> String.format(string(R.string.match_day), "3").equals(text(calendar, R.id.day)));
	}

	/** A match day row shows VS until both scores exist and drops an unknown 00:00 time. */
	@Test
	public void matchDayRowsShowVersusAndDropUnknownTimes() throws Exception {
		// Two matches: the first lacks the away score and has a midnight time; the second has both
		// scores and a real time.
		MatchesDayAdapter adapter = new MatchesDayAdapter(false, null);
		adapter.setArray(new JSONArray("[{team_home: 'A', team_away: 'B', result_home: '1', result_away: null, match_date: '12/05/2030 00:00'},"
				+ "{team_home: 'A', team_away: 'B', result_home: 0, result_away: 3, match_date: '12/05/2030 20:45'}]"));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View pending = adapter.getView(0, null, parent);
		assertEquals("VS", text(pending, R.id.result));
		// The midnight time is dropped, leaving the date and a trailing space.
		assertEquals("12/05/2030 ", text(pending, R.id.secondary));
		// This adapter shows no header on the row.
		assertEquals(View.GONE, pending.findViewById(R.id.header).getVisibility());
		View played = adapter.getView(1, null, parent);
		assertEquals("0 - 3", text(played, R.id.result));
		assertEquals("12/05/2030 20:45", text(played, R.id.secondary));
	}

	/** A recycled match day row whose match has no shields shows the plain shield, not the previous match's. */
	@Test
	public void recycledMatchDayRowWithoutShieldsDropsThePreviousOnes() throws Exception {
		String url = string(R.string.config_api_base_url) + "/img/red.png";
		MatchesDayAdapter adapter = new MatchesDayAdapter(false, null);
		// The first match has both shield URLs; the second has a null home shield and no away
		// shield at all.
		adapter.setArray(new JSONArray("[{team_home: 'A', team_away: 'B', shield_home: '" + url + "', shield_away: '" + url + "'},"
				+ "{team_home: 'C', team_away: 'D', shield_home: null}]"));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, parent);
		ImageView home = (ImageView) row.findViewById(R.id.home_shield);
		ImageView away = (ImageView) row.findViewById(R.id.away_shield);
		// Waits until both shields have loaded from the URL and replaced the default shield.
		StandIn.await(() -> shadowOf(home.getDrawable()).getCreatedFromResId() != R.drawable.shield
				&& shadowOf(away.getDrawable()).getCreatedFromResId() != R.drawable.shield);

		// Passing the old row as convertView must make the adapter reuse it for the second match.
		assertSame(row, adapter.getView(1, row, parent));
		// Gives any load still running for the old URL time to finish, so a late overwrite would
		// show up.
		StandIn.idle(300);
		assertEquals(R.drawable.shield, shadowOf(home.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.shield, shadowOf(away.getDrawable()).getCreatedFromResId());
	}
}
