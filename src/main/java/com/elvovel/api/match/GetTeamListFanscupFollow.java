/*
 * Describes a "match"/"getTeamListFanscupFollow" request that sends a device token and a udid
 * token as "device_token" and "udid_token" on top of the base parameters.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetTeamListFanscupFollow extends TokenMethod {

    private String deviceToken;
    private String udidToken;

    public GetTeamListFanscupFollow(final Method.OnMethodResponseListener listener, String token, String deviceToken, String udidToken) {
        super(listener, token, false);
        // Both values are required: if either is null the constructor throws before any field is
        // set, while empty strings are accepted.
        if (deviceToken == null || udidToken == null) throw new IllegalArgumentException();
        this.deviceToken = deviceToken;
        this.udidToken = udidToken;
    }

    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getTeamListFanscupFollow";
    }

    @Override
    protected Map<String, String> getParams() {
        // Adds both tokens to the map from the base class, keeping its entries, so each request
        // carries the inherited parameters plus these two.
        Map<String, String> m = super.getParams();
        m.put("device_token", deviceToken);
        m.put("udid_token", udidToken);
        return m;
    }
}
