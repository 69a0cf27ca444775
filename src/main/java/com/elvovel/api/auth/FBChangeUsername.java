package com.elvovel.api.auth;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Method to change the user name of the logged Facebook user
 */
public final class FBChangeUsername extends TokenMethod {

    private String username;

    /**
     * Constructor
     * @param token User token
     * @param username New user name
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     */
    public FBChangeUsername(String token, String username, OnMethodResponseListener onMethodResponseListener) {
        super(onMethodResponseListener, token, false);

        if (username == null)
            throw new IllegalArgumentException();

        this.username = username;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "FBChangeUsername";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("username", username);

        return params;
    }
}
