/*
 * Shows one match day of a competition calendar at a time, with previous and next buttons to move
 * between days. Once the host activity exists, the competition id is read from a
 * TeamPlayerProfileActivity or HomeActivity host. If the host has none, it is first fetched
 * through GetCompetitionsFanscup. Either path ends in update, which starts GetCalendarFanscup.
 * CalendarListener stores the returned array in calendar and selects the day flagged as current,
 * and setMatchDay then fills the adapter, the day label and the arrow icons. The updating flag is
 * shared by update, onCreateView and the listener. It stops a second request from starting and
 * lets a rebuilt view show the spinner while a request is still running.
 */
package com.elvovel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetCalendarFanscup;
import com.elvovel.api.match.GetCompetitionsFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MatchesDayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarFragment extends FanscupFragment {

	private FanscupActivity		activity;

	private MatchesDayAdapter	matchesDayAdapter;

	private ProgressBar			progressBar;
	private ListView			listView;
	private TextView			dayTextView;
	/**
	 * Label text kept in the fragment so onCreateView can put it back into a newly inflated view
	 * before any new calendar arrives.
	 */
	private String				day;

	private ImageButton			previousImageButton;
	private ImageButton			nextImageButton;

	/**
	 * Set by update and cleared first in CalendarListener, whatever the response; while it is
	 * true, further update calls return false.
	 */
	boolean						updating		= false;

	private String				competitionId;
	/**
	 * Array of match-day objects from the last response; null until one arrives, and null again
	 * when a response carries no data.
	 */
	private JSONArray			calendar		= null;
	/**
	 * Index into calendar of the shown day, written only by setMatchDay after clamping, so the
	 * click listener's bounds checks start from a valid index.
	 */
	private int					matchDay		= 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (matchesDayAdapter == null)
			matchesDayAdapter = new MatchesDayAdapter(false, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = inflater.inflate(R.layout.calendar, container, false);

		if (matchesDayAdapter == null)
			matchesDayAdapter = new MatchesDayAdapter(false, null);

		dayTextView = (TextView) retView.findViewById(R.id.day);
		dayTextView.setText(day);

		listView = (ListView) retView.findViewById(R.id.list);
		// The list falls back to the empty view when it has no rows; update hides it during a load
		// and the response callback shows it again.
		listView.setEmptyView(retView.findViewById(R.id.empty));
		listView.setAdapter(matchesDayAdapter);

		progressBar = (ProgressBar) retView.findViewById(R.id.progress);

		previousImageButton = (ImageButton) retView.findViewById(R.id.previous);
		previousImageButton.setOnClickListener(new MatchDayClickListener(false));
		nextImageButton = (ImageButton) retView.findViewById(R.id.next);
		nextImageButton.setOnClickListener(new MatchDayClickListener(true));

		// A request started before the view was rebuilt may still be running, so the loading state
		// is restored from the flag.
		if (updating) {
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}

		return retView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (FanscupActivity) getActivity();
		if (!activity.isFinishing()) {
			if (activity instanceof TeamPlayerProfileActivity) {
				competitionId = ((TeamPlayerProfileActivity) activity).getCompetitionId();
				// Without a stored competition id the competitions list is fetched first;
				// CompetitionsListener then saves the first id on the host and calls update
				// itself.
				if (competitionId == null) {
					GetCompetitionsFanscup getCompetitionsFanscup = new GetCompetitionsFanscup(new CompetitionsListener(), ((TeamPlayerProfileActivity) activity).getToken());
					AsyncTaskHelper.startMyTask(getCompetitionsFanscup);
				} else
					update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId());
			} else if (activity instanceof HomeActivity) {
				competitionId = ((HomeActivity) activity).getCompetitionId();
				if (competitionId == null) {
					GetCompetitionsFanscup getCompetitionsFanscup = new GetCompetitionsFanscup(new CompetitionsListener(), ((HomeActivity) activity).getToken());
					AsyncTaskHelper.startMyTask(getCompetitionsFanscup);
				} else
					update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId());
			}
		}
	}

	/**
	 * Starts a calendar request only when none is running and at least one of token and siteId is
	 * non-null, and returns whether it started; only the token is passed on to GetCalendarFanscup.
	 */
	public boolean update(String token, String siteId) {
		boolean updateOk = false;
		if (!updating && (token != null || siteId != null)) {
			updating = true;
			updateOk = true;
			// May run before onCreateView has created the views, hence the null checks.
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.GONE);
			GetCalendarFanscup getCalendarFanscup = new GetCalendarFanscup(new CalendarListener(activity), token);
			AsyncTaskHelper.startMyTask(getCalendarFanscup);
		}
		return updateOk;
	}

	/**
	 * Clamps the index to 0..length-1, blanks the arrow at either end, then loads that day's
	 * matches and label. With 5 days, 7 becomes 4 and the next arrow goes blank; -2 becomes 0 and
	 * the previous arrow goes blank. Nothing changes when calendar is null or empty, or when the
	 * entry is not an object.
	 */
	public void setMatchDay(int matchday) {
		if (calendar != null) {
			int length = calendar.length();
			if (length != 0) {
				if (matchday <= 0) {
					matchday = 0;
					if (previousImageButton != null)
						previousImageButton.setImageResource(R.drawable.ic_content_none);
				} else if (previousImageButton != null)
					previousImageButton.setImageResource(R.drawable.ic_content_prev);
				if (matchday >= length)
					matchday = length - 1;
				if (matchday == length - 1) {
					if (nextImageButton != null)
						nextImageButton.setImageResource(R.drawable.ic_content_none);
				} else if (nextImageButton != null)
					nextImageButton.setImageResource(R.drawable.ic_content_next);

				JSONObject matchDayObject = calendar.optJSONObject(matchday);
				if (matchDayObject != null) {
					matchesDayAdapter.setArray(matchDayObject.optJSONArray("matches"));

					String matchDayNumber = matchDayObject.optString("match_day_value");
					// optString yields the text "null" for a JSON null, which is replaced so the
					// label shows no number.
					if (matchDayNumber.equals("null"))
						matchDayNumber = "";

					// Without an attached activity there is no context to resolve the format
					// string, so the label is cleared.
					Context context = activity;
					if (context != null)
						day = String.format(context.getString(R.string.match_day), matchDayNumber);
					else
						day = null;

					if (dayTextView != null)
						dayTextView.setText(day);

					this.matchDay = matchday;
				}
			}
		}
	}

	/**
	 * Picks the first entry whose match_day_current is true and falls back to index 0 when none is
	 * flagged; flags at indices 2 and 3 select 2.
	 */
	public void setMatchDayCurrent() {
		if (calendar != null) {
			int length = calendar.length();
			int currentMatchday = 0;
			for (int i = 0; i < length; ++i) {
				JSONObject matchDayObject = calendar.optJSONObject(i);
				if (matchDayObject != null) {
					boolean currentMatchDay = matchDayObject.optBoolean("match_day_current", false);
					if (currentMatchDay) {
						currentMatchday = i;
						break;
					}
				}
			}
			setMatchDay(currentMatchday);
		}
	}

	/**
	 * Hides the host's progress indicators, redirects to login on the invalid-token code, and
	 * otherwise uses only the first competition in the list.
	 */
	private class CompetitionsListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			if (activity != null && !activity.isFinishing()) {
				if (activity.findViewById(R.id.globalProgressBar) != null)
					activity.findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
				activity.setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
				// 1003: invalid token
				if (ResponseParser.getStatusCode(response) == 1003)
					activity.invalidTokenGoToLogin();
				else {
					JSONArray array = ResponseParser.getJSONArrayDataOrToastError(activity, response);
					if (array != null && array.length() != 0) {
						JSONObject object = array.optJSONObject(0);

						if (object == null) {
							Toast.makeText(activity, R.string.no_competition, Toast.LENGTH_LONG).show();
						} else {
							competitionId = object.optString("competition_id", null);
							// A missing or empty id, or the text "null" in any letter case, counts
							// as no match, and no calendar request is made.
							if (competitionId == null || competitionId.equalsIgnoreCase("null") || competitionId.equalsIgnoreCase("")) {
								Toast.makeText(activity, R.string.no_match, Toast.LENGTH_LONG).show();
							} else {
								if (activity instanceof TeamPlayerProfileActivity) {
									((TeamPlayerProfileActivity) activity).setCompetitionId(competitionId);
									update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId());
								} else if (activity instanceof HomeActivity) {
									((HomeActivity) activity).setCompetitionId(competitionId);
									update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId());
								}
							}
						}
					} else {
						Toast.makeText(activity, R.string.no_competition, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Moves one day forward or back. A step past either end is ignored rather than clamped, and
	 * the scroll action runs only after an actual move.
	 */
	private class MatchDayClickListener implements View.OnClickListener {

		boolean	next;

		public MatchDayClickListener(boolean next) {
			this.next = next;
		}

		@Override
		public void onClick(View v) {
			if (calendar != null) {
				int nextMatchDay;

				if (next) {
					nextMatchDay = matchDay + 1;
					if (nextMatchDay >= calendar.length())
						return;
				} else {
					nextMatchDay = matchDay - 1;
					if (nextMatchDay < 0)
						return;
				}

				setMatchDay(nextMatchDay);
				performAction(FanscupFragment.ACTION_SCROLL);
			}
		}
	}

	/**
	 * Keeps the activity captured when the request started, so toasts and the login redirect use
	 * that host.
	 */
	private class CalendarListener implements Method.OnMethodResponseListener {

		FanscupActivity	activity;

		public CalendarListener(FanscupActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before the status check, so a failed or expired request never blocks later
			// updates.
			updating = false;
			if (ResponseParser.getStatusCode(response) == 1003) {
				if (activity != null && !activity.isFinishing())
					activity.invalidTokenGoToLogin();
			} else {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				if (listView != null)
					listView.getEmptyView().setVisibility(View.VISIBLE);

				// The response replaces the calendar: with no data the list is emptied, otherwise
				// the current day is selected.
				calendar = ResponseParser.getJSONArrayDataOrToastError(activity, response);
				if (calendar != null)
					setMatchDayCurrent();
				else
					matchesDayAdapter.setArray(null);
			}
		}
	}
}
