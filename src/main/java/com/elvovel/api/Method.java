package com.elvovel.api;

import android.os.AsyncTask;

import com.elvovel.FanscupApplication;
import com.elvovel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request to the api: POSTs getParams() plus the api key as a UTF-8 form to
 * base url/method/subMethod in the background and hands the parsed JSON reply to the listener on
 * the main thread.
 */
public abstract class Method extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Receives the reply of a request; the request itself is passed back so that callers can read
     * its state.
     */
    public interface OnMethodResponseListener {
        void onMethodResponse(Method method, JSONObject response);
    }

    private final OnMethodResponseListener onMethodResponseListener;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received, may be null
     */
    protected Method(OnMethodResponseListener onMethodResponseListener) {
        this.onMethodResponseListener = onMethodResponseListener;
    }

    public abstract String getMethod();

    public abstract String getSubMethod();

    /**
     * A new mutable map on each call, so subclasses can put their own values into it.
     */
    protected Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * The endpoint of this request, e.g. http://127.0.0.1:8089/auth/logout.
     */
    protected String getURLString() {
        String baseUrl = FanscupApplication.getContext().getString(R.string.config_api_base_url);
        return baseUrl + "/" + getMethod() + "/" + getSubMethod();
    }

    /**
     * Sends the request and parses the whole reply. Any failure is turned into a JSON error
     * object instead of being thrown.
     */
    protected JSONObject callAPI() {
        JSONObject result;

        HttpURLConnection connection = null;
        BufferedReader in = null;

        try {
            Map<String, String> params = getParams();

            if (params == null)
                throw new Exception("Invalid method params");

            params.put("api_key", "YOUR_API_KEY");

            // A null value is left out, e.g. {"user_name": "ana", "favorite": null} is sent as
            // user_name=ana&api_key=...
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null)
                    continue;
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(getURLString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = in.readLine()) != null)
                sb.append(line);

            // A reply that is not JSON is caught below as an error.
            result = new JSONObject(sb.toString());

        } catch (Exception e) {
            String errorMessage = e.getLocalizedMessage();

            if (errorMessage == null) {
                errorMessage = e.getMessage();
            }

            if (errorMessage == null) {
                errorMessage = "";
            }

            JSONObject status = new JSONObject();

            result = new JSONObject();

            try {
                // Failures use the same shape as a server reply,
                // {"status":{"code":"666","message":...}}, so callers handle both alike.
                status.put("code", Integer.toString(666));
                status.put("message", errorMessage);

                result.put("status", status);
            } catch (JSONException ex) {
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException logOrIgnore) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return callAPI();
    }

    // Runs on the main thread.
    @Override
    protected void onPostExecute(JSONObject result) {
        if (onMethodResponseListener != null)
            onMethodResponseListener.onMethodResponse(this, result);
    }
}
