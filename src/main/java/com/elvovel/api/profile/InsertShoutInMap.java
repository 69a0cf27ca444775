package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Publish a shout on the map, at the user's position
 */
public final class InsertShoutInMap extends TokenMethod {

    private String body;
    private float lat;
    private float lon;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     * @param teamId Page id of the team the shout is for
     * @param body Text of the shout
     * @param lat Latitude
     * @param lon Longitude
     */
    public InsertShoutInMap(Method.OnMethodResponseListener onMethodResponseListener, String token, String teamId, String body, float lat, float lon) {
        super(onMethodResponseListener, token, true, teamId);

        if (body == null)
            throw new IllegalArgumentException();

        this.body = body;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "insertShoutInMap";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Sent as decimal text, e.g. 40.4168 and -3.7038.
        params.put("shout_body", body);
        params.put("lat", Float.toString(lat));
        params.put("lon", Float.toString(lon));

        return params;
    }
}
