package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method to login with username (or e-mail) and password
 */
public final class Login extends Method {

    private String username;
    private String password;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param username User name or e-mail
     * @param password Password
     */
    public Login(OnMethodResponseListener onMethodResponseListener, String username, String password) {
        super(onMethodResponseListener);

        if (username == null || password == null)
            throw new IllegalArgumentException();

        this.username = username;
        this.password = password;
    }

    /**
     * The name the user logged in with, kept in the session after a successful login.
     */
    public String getUsername() {
        return username;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("username", username);
        params.put("password", password);
        params.put("user_agent", "android");

        return params;
    }
}
