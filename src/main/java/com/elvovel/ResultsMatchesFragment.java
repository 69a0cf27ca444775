/*
 * Lists match results in a ListView backed by MatchesDayAdapter and opens MatchActivity for a
 * tapped match. update starts one results request at a time, guarded by the updating flag, and
 * ResultsMatchesListener clears that flag, resets the progress and empty views and fills the
 * adapter. When hosted by TeamPlayerProfileActivity or HomeActivity, onActivityCreated loads by
 * itself, first fetching competitions when the host has no competition name; under any other host,
 * loading waits for an outside call to update.
 */
package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetCompetitionsFanscup;
import com.elvovel.api.match.GetResultsMatchesFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MatchesDayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsMatchesFragment extends FanscupFragment {

    /**
     * Set in onActivityCreated; null before that, which makes startMatchActivity do nothing.
     */
    private FanscupActivity activity;
    private MatchesDayAdapter matchesDayAdapter;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * True from the start of update until a response arrives; it blocks a second request and tells
     * a rebuilt view to show the progress bar.
     */
    private boolean updating = false;

    public void startMatchActivity(String matchId){
        // Needs both a match id and an attached host; otherwise the tap is ignored.
        if ((matchId == null) || (activity == null))
            return;

        Intent intent = new Intent(activity, MatchActivity.class);
        intent.putExtra("matchId", matchId);

        startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context activity = getActivity();

        // The adapter is built once per fragment instance; a retained instance keeps its fields,
        // so a rebuilt view reuses the loaded list.
        if (activity != null && matchesDayAdapter == null) {
            matchesDayAdapter = new MatchesDayAdapter(true, activity.getString(R.string.access_to_match));
            matchesDayAdapter.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_matches, container, false);

        // Fallback for when onCreate ran without an attached activity, so the list never gets a
        // null adapter.
        if (matchesDayAdapter == null) {
            matchesDayAdapter = new MatchesDayAdapter(true, view.getContext().getString(R.string.access_to_match));
            matchesDayAdapter.setEnabled(true);
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(matchesDayAdapter);
        listView.setOnItemClickListener(new MatchDayItemClicked());

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // A request still running when the view is rebuilt shows progress and hides the empty
        // view, matching what update set on the old view.
        if (updating) {
            progressBar.setVisibility(View.VISIBLE);
            listView.getEmptyView().setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (FanscupActivity) getActivity();

        // Hosts of other types get no automatic load here.
        if (!activity.isFinishing()) {
            if (activity instanceof TeamPlayerProfileActivity) {
                String competitionName = ((TeamPlayerProfileActivity) activity).getCompetitionName();
                // Without a competition name the host first needs a competition id, which
                // CompetitionsListener sets before calling update.
                if (competitionName == null) {
                    GetCompetitionsFanscup getCompetitions = new GetCompetitionsFanscup(new CompetitionsListener(), ((TeamPlayerProfileActivity) activity).getToken());
                    AsyncTaskHelper.startMyTask(getCompetitions);
                } else {
                    update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId());
                }
            } else if (activity instanceof HomeActivity) {
                String competitionName = ((HomeActivity) activity).getCompetitionName();
                if (competitionName == null) {
                    GetCompetitionsFanscup getCompetitions = new GetCompetitionsFanscup(new CompetitionsListener(), ((HomeActivity) activity).getToken());
                    AsyncTaskHelper.startMyTask(getCompetitions);
                } else {
                    update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId());
                }
            }
        }
    }

    public void update(String token, String siteId) {
        // Either credential is enough to start; only the token goes into the request, and the site
        // id just gates the call. Calls made while a request is pending are dropped, not queued.
        if (!updating && (token != null || siteId != null)) {
            updating = true;

            // Views may not exist yet when this runs before onCreateView, so each is checked.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.getEmptyView().setVisibility(View.GONE);
            }

            GetResultsMatchesFanscup getResultsMatches = new GetResultsMatchesFanscup(new ResultsMatchesListener(), token);
            AsyncTaskHelper.startMyTask(getResultsMatches);
        }
    }

    private class ResultsMatchesListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            // Cleared first, on every outcome, so a later update can run even after an error or
            // status 1003.
            updating = false;

            int statusCode = ResponseParser.getStatusCode(jsonObject);

            // On status 1003 the progress bar and empty view are left as they are and the list
            // keeps its old rows.
            if (statusCode == 1003) {
                if (activity != null && !activity.isFinishing()) {
                    activity.invalidTokenGoToLogin();
                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.getEmptyView().setVisibility(View.VISIBLE);
                }

                // A missing body empties the adapter; a body without a "collection" array passes
                // null the same way.
                JSONObject body = ResponseParser.getJSONObjectDataOrToastError(activity, jsonObject);

                if (body == null) {
                    matchesDayAdapter.setArray(null);
                } else {
                    JSONArray resultsMatches = body.optJSONArray("collection");

                    matchesDayAdapter.setArray(resultsMatches);
                }
            }
        }
    }

    /**
     * Same first-competition lookup as in ResultsActivity, but failures only show a toast and
     * leave the host open; it also rejects an empty id and compares "null" ignoring case.
     */
    private class CompetitionsListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.findViewById(R.id.globalProgressBar) != null) {
                activity.findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
            }
            activity.setSupportProgressBarIndeterminateVisibility(false);

            int statusCode = ResponseParser.getStatusCode(jsonObject);

            if (statusCode == 1003) {
                activity.invalidTokenGoToLogin();
                return;
            }

            JSONArray body = ResponseParser.getJSONArrayDataOrToastError(activity, jsonObject);

            if (body == null || body.length() == 0) {
                Toast.makeText(activity, R.string.no_competition, Toast.LENGTH_LONG).show();

            } else {
                JSONObject competition = body.optJSONObject(0);

                if (competition == null) {
                    Toast.makeText(activity, R.string.no_competition, Toast.LENGTH_LONG).show();
                } else {
                    String competitionId = competition.optString("competition_id", null);

                    if (competitionId == null || competitionId.equalsIgnoreCase("null") || competitionId.equalsIgnoreCase("")) {
                        Toast.makeText(activity, R.string.no_match, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the two known host types receive the id and trigger update; any
                        // other host leaves the list unloaded.
                        if (activity instanceof TeamPlayerProfileActivity) {
                            ((TeamPlayerProfileActivity) activity).setCompetitionId(competitionId);
                            update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId());
                        } else if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).setCompetitionId(competitionId);
                            update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId());
                        }
                    }
                }
            }
        }
    }

    private class MatchDayItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter item must be a JSONObject for this cast.
            JSONObject resultMatch = (JSONObject) matchesDayAdapter.getItem(position);
            if (resultMatch != null) {
                // optString without a fallback gives an empty string for a missing key, so the
                // check below only filters the literal text "null".
                String matchId = resultMatch.optString("match_id");

                if (!matchId.equals("null")) {
                    startMatchActivity(matchId);
                }
            }
        }
    }
}
