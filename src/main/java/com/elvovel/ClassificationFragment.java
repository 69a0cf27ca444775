/*
 * Shows the standings table of one competition, with the competition name above the list. Once the
 * host activity exists, the competition id and name are read from a TeamPlayerProfileActivity or
 * HomeActivity host. If either is missing, GetCompetitionsFanscup runs first, and
 * CompetitionsListener stores the first competition's id and name on the host before calling
 * update. update starts GetClassificationFanscup, and ClassificationListener passes the returned
 * array to the adapter. The instance is retained, so the adapter, the name and the updating flag
 * survive a configuration change, and onCreateView restores them into the new views.
 */
package com.elvovel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetClassificationFanscup;
import com.elvovel.api.match.GetCompetitionsFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.ClassificationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassificationFragment extends FanscupFragment {

	private FanscupActivity			activity;

	private ClassificationAdapter	classificationAdapter;

	private ProgressBar				progressBar;
	private ListView				listView;
	private TextView				competitionTextView;
	private String					competitionName;

	/**
	 * True from update until ClassificationListener runs. It blocks overlapping requests and tells
	 * onCreateView to show the spinner.
	 */
	private boolean					updating		= false;

	private String					competitionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter and request state across activity recreation,
		// while the views are rebuilt in onCreateView.
		setRetainInstance(true);
		if (classificationAdapter == null)
			classificationAdapter = new ClassificationAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = inflater.inflate(R.layout.classification, container, false);

		if (classificationAdapter == null)
			classificationAdapter = new ClassificationAdapter();

		competitionTextView = (TextView) retView.findViewById(R.id.competition);
		competitionTextView.setText(competitionName);

		listView = (ListView) retView.findViewById(R.id.list);
		listView.setEmptyView(retView.findViewById(R.id.empty));
		listView.setAdapter(classificationAdapter);

		progressBar = (ProgressBar) retView.findViewById(R.id.progress);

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
				competitionName = ((TeamPlayerProfileActivity) activity).getCompetitionName();
				// Both id and name are needed; if either is missing, both are fetched again.
				if (competitionId == null || competitionName == null) {
					GetCompetitionsFanscup getCompetitionsFanscup = new GetCompetitionsFanscup(new CompetitionsListener(), ((TeamPlayerProfileActivity) activity).getToken());
					AsyncTaskHelper.startMyTask(getCompetitionsFanscup);
				} else
					update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId(), competitionId, competitionName);
			} else if (activity instanceof HomeActivity) {
				competitionId = ((HomeActivity) activity).getCompetitionId();
				competitionName = ((HomeActivity) activity).getCompetitionName();
				if (competitionId == null || competitionName == null) {
					GetCompetitionsFanscup getCompetitionsFanscup = new GetCompetitionsFanscup(new CompetitionsListener(), ((HomeActivity) activity).getToken());
					AsyncTaskHelper.startMyTask(getCompetitionsFanscup);
				} else
					update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId(), competitionId, competitionName);
			}
		}
	}

	/**
	 * Needs no running request, a non-null token or siteId, and a competition id. The name is
	 * shown at once, before the table arrives. Returns false when no request was started, for
	 * example while another is still running.
	 */
	public boolean update(String token, String siteId, String competitionId, String competitionName) {
		boolean updateOk = false;
		if (!updating && (token != null || siteId != null) && competitionId != null) {
			updating = true;
			updateOk = true;
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.GONE);
			this.competitionName = competitionName;
			if (competitionTextView != null)
				competitionTextView.setText(competitionName);
			GetClassificationFanscup getClassificationFanscup = new GetClassificationFanscup(new ClassificationListener(), token, competitionId);
			AsyncTaskHelper.startMyTask(getClassificationFanscup);
		}
		return updateOk;
	}

	/**
	 * Only the first competition in the list is used. An empty array, a non-object entry or a
	 * blank id ends with a toast and no table request.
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
							if (competitionId == null || competitionId.equalsIgnoreCase("null") || competitionId.equalsIgnoreCase("")) {
								Toast.makeText(activity, R.string.no_match, Toast.LENGTH_LONG).show();
							} else {
								if (activity instanceof TeamPlayerProfileActivity)
									((TeamPlayerProfileActivity) activity).setCompetitionId(competitionId);
								else if (activity instanceof HomeActivity)
									((HomeActivity) activity).setCompetitionId(competitionId);

								competitionName = object.optString("competition_name");
								if (competitionName == null)
									competitionName = "";

								// Storing the name on the host lets a later onActivityCreated find
								// both values and skip the competitions request.
								if (activity instanceof TeamPlayerProfileActivity) {
									((TeamPlayerProfileActivity) activity).setCompetitionName(competitionName);
									update(((TeamPlayerProfileActivity) activity).getToken(), ((TeamPlayerProfileActivity) activity).getSiteId(), competitionId, competitionName);
								} else if (activity instanceof HomeActivity) {
									((HomeActivity) activity).setCompetitionName(competitionName);
									update(((HomeActivity) activity).getToken(), ((HomeActivity) activity).getSiteId(), competitionId, competitionName);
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
	 * On the invalid-token code it only redirects and leaves the spinner visible; otherwise it
	 * hides the spinner and fills the table.
	 */
	private class ClassificationListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			updating = false;
			if (ResponseParser.getStatusCode(response) == 1003) {
				if (activity != null && !activity.isFinishing())
					activity.invalidTokenGoToLogin();
			} else {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				if (listView != null)
					listView.getEmptyView().setVisibility(View.VISIBLE);

				JSONArray array = ResponseParser.getJSONArrayDataOrToastError(activity, response);
				// A response without data leaves the table already shown in place.
				if (array != null)
					classificationAdapter.setArray(array);
			}
		}
	}
}
