package com.elvovel.api;

import android.content.Context;
import android.widget.Toast;

import com.elvovel.R;
import com.elvovel.model.Bet;
import com.elvovel.model.BetClassificationRow;
import com.elvovel.model.GoalNotificationConfig;
import com.elvovel.model.MyBet;
import com.elvovel.model.Shout;
import com.elvovel.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the api replies, {"status":{"code":200,"message":"..."},"data":...}. The ...OrToastError
 * methods show the status text in a toast and return null when the status is not 200.
 */
public final class ResponseParser {

    /**
     * The code of a local failure (see Method.callAPI), also used for a reply without status.
     */
    private static final int STATUS_CODE_INTERNAL = 666;

    private ResponseParser() {
    }

    /**
     * @return status.code as an int (the text "666" gives 666), or 666 for a null reply or one
     * without status
     */
    public static int getStatusCode(JSONObject response) {
        if (response == null)
            return STATUS_CODE_INTERNAL;

        JSONObject status = response.optJSONObject("status");
        if (status == null)
            return STATUS_CODE_INTERNAL;

        return status.optInt("code", STATUS_CODE_INTERNAL);
    }

    /**
     * @return the string resource api_status_code_&lt;code&gt; (e.g. api_status_code_1003), or
     * api_status_code_internal when there is none
     */
    public static String getStatusCodeString(Context context, int statusCode) {
        // The package of the app's own resources, which may differ from the application id.
        String resourcePackage = context.getResources().getResourcePackageName(R.string.api_status_code_internal);
        int id = context.getResources().getIdentifier("api_status_code_" + statusCode, "string", resourcePackage);
        if (id == 0)
            id = R.string.api_status_code_internal;

        return context.getString(id);
    }

    /**
     * @return true when the status is 200; otherwise shows its text (when there is a context)
     */
    private static boolean isSuccessOrToastError(Context context, JSONObject response) {
        int statusCode = getStatusCode(response);
        if (statusCode == 200)
            return true;

        if (context != null)
            Toast.makeText(context, getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * @return the "data" object, or null (a 200 reply without data shows no toast)
     */
    public static JSONObject getJSONObjectDataOrToastError(Context context, JSONObject response) {
        if (!isSuccessOrToastError(context, response))
            return null;

        return response.optJSONObject("data");
    }

    /**
     * @return the "data" array, or null (a 200 reply without data shows no toast)
     */
    public static JSONArray getJSONArrayDataOrToastError(Context context, JSONObject response) {
        if (!isSuccessOrToastError(context, response))
            return null;

        return response.optJSONArray("data");
    }

    /**
     * Never null: an error or a reply without data gives an empty profile.
     */
    public static UserProfile getUserProfileOrToastError(Context context, JSONObject response) {
        JSONObject data = getJSONObjectDataOrToastError(context, response);
        if (data == null)
            return new UserProfile();

        return new UserProfile(data);
    }

    /**
     * "data" is the array of teams.
     */
    public static ArrayList<GoalNotificationConfig> getTeamListOrToastError(Context context, JSONObject response) {
        JSONArray array = getJSONArrayDataOrToastError(context, response);
        if (array == null)
            return null;

        return GoalNotificationConfig.goalNotificationConfigItems(array);
    }

    /**
     * "data" is the array of shouts.
     */
    public static ArrayList<Shout> getShoutsMapOrToastError(Context context, JSONObject response) {
        JSONArray array = getJSONArrayDataOrToastError(context, response);
        if (array == null)
            return null;

        ArrayList<Shout> shouts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            shouts.add(new Shout(array.optJSONObject(i)));

        return shouts;
    }

    /**
     * "data" is the array of bets.
     */
    public static ArrayList<MyBet> getMyBetsOrToastError(Context context, JSONObject response) {
        JSONArray array = getJSONArrayDataOrToastError(context, response);
        if (array == null)
            return null;

        ArrayList<MyBet> bets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            bets.add(new MyBet(array.optJSONObject(i)));

        return bets;
    }

    /**
     * "data" is the bet object.
     */
    public static Bet getBetOrToastError(Context context, JSONObject response) {
        JSONObject data = getJSONObjectDataOrToastError(context, response);
        if (data == null)
            return null;

        return new Bet(data);
    }

    /**
     * @return the "data" object, which holds my_position and my_points
     */
    public static JSONObject getBetJSONOrToastError(Context context, JSONObject response) {
        return getJSONObjectDataOrToastError(context, response);
    }

    /**
     * The rows are the array "data.collection".
     */
    public static ArrayList<BetClassificationRow> getBetClassificationOrToastError(Context context, JSONObject response) {
        JSONObject data = getJSONObjectDataOrToastError(context, response);
        if (data == null)
            return null;

        JSONArray array = data.optJSONArray("collection");
        if (array == null)
            return null;

        ArrayList<BetClassificationRow> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            rows.add(new BetClassificationRow(array.optJSONObject(i)));

        return rows;
    }

    /**
     * @return "data.items_per_page", or 0 when it is missing
     */
    public static int getItemsPerPage(Context context, JSONObject response) {
        JSONObject data = getJSONObjectDataOrToastError(context, response);
        if (data == null)
            return 0;

        return data.optInt("items_per_page", 0);
    }
}
