package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method to check whether a user name is free, before a Facebook user takes it
 */
public final class FBCheckUsername extends Method {

    private String username;

    /**
     * Constructor
     * @param username User name to check
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     */
    public FBCheckUsername(String username, OnMethodResponseListener onMethodResponseListener) {
        super(onMethodResponseListener);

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
        return "FBCheckUsername";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("username", username);

        return params;
    }
}
