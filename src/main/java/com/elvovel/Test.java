/*
 * Starts a team search with a single-space query when created. When the answer has status 200, it
 * reads the data object, turns its "records" array into Team objects with Team.teams, and takes
 * the first team's name, if there is one.
 */
package com.elvovel;

import android.os.Bundle;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test extends FanscupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WizardSearchTeamListener responseListener = new WizardSearchTeamListener();
        WizardSearchTeams wizardSearchTeams = new WizardSearchTeams(responseListener, " ");
        AsyncTaskHelper.startMyTask(wizardSearchTeams);
	}

    /**
     * An inner class, so the response handler can use the activity's getBaseContext for error
     * toasts.
     */
    private class WizardSearchTeamListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {

            // Any status other than 200 is ignored. Only JSONException is caught, and it is just
            // printed.
            if (ResponseParser.getStatusCode(response) == 200) {
                JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(),response);
                try {
                    JSONArray teamsarray = jsonObject.getJSONArray("records");
                    ArrayList<Team> teams = Team.teams(teamsarray);
                    String teamName = teams.isEmpty() ? null : teams.get(0).teamName;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
