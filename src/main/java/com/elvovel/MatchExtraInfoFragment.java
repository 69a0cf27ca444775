/*
 * Shows a match's details and lineup. update() stores the team names, then starts two independent
 * asynchronous requests: GetExtraInfoMatch fills competition, stadium, date and a TV logo URL, and
 * GetLineup feeds the LineupAdapter. Each value is kept in a field as well as in its view, so
 * onCreateView can apply it to a newly created view, and onSaveInstanceState writes the text
 * values to the bundle. The single updating flag is set once per update and cleared only by
 * LineupListener, so the spinner and the pending-request check follow the lineup request.
 */
package com.elvovel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetExtraInfoMatch;
import com.elvovel.api.match.GetLineup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.LineupAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchExtraInfoFragment extends FanscupFragment {

  private TextView competitionTextView;
  private TextView stadiumTextView;
  private TextView dateTextView;
  private TextView homeTeamTextView;
  private TextView awayTeamTextView;
  private ImageView tvImageView;

  private ListView listView;
  private ProgressBar progressBar;

  private boolean updating = false;
  /**
   * Guards the logo load, which requestTVBitmap documents; cleared by onCreateView and by a
   * changed URL.
   */
  private boolean requestingTVBitmap = false;
  private long lastUpdatedTimeMillis = 0;

  private CharSequence competition = null;
  private CharSequence stadium = null;
  private CharSequence date = null;
  private CharSequence homeTeam = null;
  private CharSequence awayTeam = null;
  /**
   * Last logo URL from a response, kept so a view created later can still load it.
   */
  private String tvBitmapURLString = null;

  /**
   * Lives with the fragment, so lineup rows survive view recreation.
   */
  private LineupAdapter lineupAdapter = new LineupAdapter();

  public boolean update(String matchId, String homeTeam, String awayTeam) {
    if (updating || matchId == null) {
      return false;
    }

    Session session = Session.getInstance();

    String token = session.getToken(getActivity());
    String siteId = session.getCurrentSiteId();
    if (token == null && siteId == null) {
      return false;
    }

    updating = true;

    // Team names come from the caller, not the server, so they are shown at once, before any
    // response.
    this.homeTeam = homeTeam;
    if (homeTeamTextView != null) {
      homeTeamTextView.setText(homeTeam);
    }

    this.awayTeam = awayTeam;
    if (awayTeamTextView != null) {
      awayTeamTextView.setText(awayTeam);
    }

    GetExtraInfoMatch getExtraInfoMatch = new GetExtraInfoMatch(
      new ExtraInfoMatchListener(),
      token,
      siteId,
      matchId);

    AsyncTaskHelper.startMyTask(getExtraInfoMatch);

    // Unlike the events list, the spinner is shown even when the lineup already has rows.
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    if (listView != null) {
      listView.getEmptyView().setVisibility(View.GONE);
    }

    // The lineup request gets only the token and match id, no site id.
    GetLineup getLineup = new GetLineup(
      new LineupListener(),
      token,
      matchId);

    AsyncTaskHelper.startMyTask(getLineup);

    return true;
  }

  public long getLastUpdatedTimeMillis() {
    return lastUpdatedTimeMillis;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.match_info, container, false);

    competitionTextView = (TextView) v.findViewById(R.id.competition);
    // Before the first response these fields are null and the views show no text.
    competitionTextView.setText(competition);

    stadiumTextView = (TextView) v.findViewById(R.id.stadium);
    stadiumTextView.setText(stadium);

    dateTextView = (TextView) v.findViewById(R.id.date);
    dateTextView.setText(date);

    homeTeamTextView = (TextView) v.findViewById(R.id.home);
    homeTeamTextView.setText(homeTeam);

    awayTeamTextView = (TextView) v.findViewById(R.id.away);
    awayTeamTextView.setText(awayTeam);

    tvImageView = (ImageView) v.findViewById(R.id.tv);
    // A logo URL that arrived before the view existed is loaded here, once tvImageView is
    // available. A new view has no logo yet, so the flag of an earlier view is cleared.
    requestingTVBitmap = false;
    if (tvBitmapURLString != null) {
      requestTVBitmap();
    }

    listView = (ListView) v.findViewById(R.id.list);
    listView.setEmptyView(v.findViewById(R.id.empty));
    listView.setAdapter(lineupAdapter);

    progressBar = (ProgressBar) v.findViewById(R.id.progress);

    // A request started before this view existed shows its spinner here.
    if (updating) {
      progressBar.setVisibility(View.VISIBLE);
      listView.getEmptyView().setVisibility(View.GONE);
    }

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putCharSequence("competition", competition);
    outState.putCharSequence("stadium", stadium);
    outState.putCharSequence("date", date);
    outState.putString("tvBitmapURLString", tvBitmapURLString);
    outState.putCharSequence("homeTeam", homeTeam);
    outState.putCharSequence("awayTeam", awayTeam);
  }

  /**
   * The requestingTVBitmap flag lets only one load run per view and logo URL. It is set even when
   * the URL is skipped for being empty or "null", and cleared for a new view or a new URL. Nothing
   * is done, and the flag stays clear, while there is no view or no activity. Always returns false.
   */
  private boolean requestTVBitmap() {
    if (!requestingTVBitmap && tvBitmapURLString != null
        && tvImageView != null && getActivity() != null) {
      requestingTVBitmap = true;

      if (tvBitmapURLString != null && !tvBitmapURLString.equalsIgnoreCase("")
          && !tvBitmapURLString.equalsIgnoreCase("null")) {
        // Picasso loads the image asynchronously into tvImageView and shows the shield drawable if
        // loading fails.
        Picasso.with(getActivity())
          .load(tvBitmapURLString)
          .error(R.drawable.shield)
          .into(tvImageView);
      }
    }

    return false;
  }

  private class LineupListener implements Method.OnMethodResponseListener {
    @Override
    public void onMethodResponse(Method method, JSONObject response) {
      // Clearing the shared flag here lets a new update start even while the extra-info request
      // may still be pending.
      updating = false;

      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

      if (listView != null) {
        listView.getEmptyView().setVisibility(View.VISIBLE);
      }

      int code = ResponseParser.getStatusCode(response);

      Activity activity = getActivity();
      if (code == 1003) {
        if (activity != null && !activity.isFinishing()) {
          FanscupActivity fanscupActivity = (FanscupActivity)activity;
          fanscupActivity.invalidTokenGoToLogin();
        }
      } else {
        JSONObject jsonObjectData = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
        if (jsonObjectData != null) {
          lineupAdapter.setData(jsonObjectData);
        }

        // Set for every response other than 1003, including ones where no data object was
        // returned.
        lastUpdatedTimeMillis = System.currentTimeMillis();
      }
    }
  }

  private class ExtraInfoMatchListener implements Method.OnMethodResponseListener {
    @Override
    public void onMethodResponse(Method method, JSONObject response) {
      int code = ResponseParser.getStatusCode(response);

      Activity activity = getActivity();
      if (code == 1003) {
        if (activity != null && !activity.isFinishing()) {
          FanscupActivity fanscupActivity = (FanscupActivity)activity;
          fanscupActivity.invalidTokenGoToLogin();
        }
      } else {
        JSONObject jsonObjectData = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
        if (jsonObjectData != null) {
          // On a JSON null, optString yields the text "null", which is turned back into null so
          // the view is cleared; a missing key yields "".
          competition = jsonObjectData.optString("competition");
          if (competition.equals("null")) {
            competition = null;
          }

          if (competitionTextView != null) {
            competitionTextView.setText(competition);
          }

          stadium = jsonObjectData.optString("stadium");
          if (stadium.equals("null")) {
            stadium = null;
          }

          if (stadiumTextView != null) {
            stadiumTextView.setText(stadium);
          }

          date = jsonObjectData.optString("match_date");
          if (date.equals("null")) {
            date = null;
          }

          if (dateTextView != null) {
            dateTextView.setText(date);
          }

          JSONArray tvs = jsonObjectData.optJSONArray("tvs");

          if (tvs != null) {
            // Only the first TV entry is used.
            JSONObject tv = tvs.optJSONObject(0);

            if (tv != null) {
              String newTVBitmapURLString = tv.optString("logo");
              // A missing logo yields "", which differs from a null field, so it is stored and
              // sets the flag without a load. Example: "a" loads, a second "a" is skipped, then
              // "b" clears the flag and loads.
              if (!newTVBitmapURLString.equals(tvBitmapURLString)) {
                tvBitmapURLString = newTVBitmapURLString;
                requestingTVBitmap = false;

                requestTVBitmap();
              }
            }
          }
        }
      }
    }
  }

}
