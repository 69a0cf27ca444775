package com.elvovel.api.auth;

import com.elvovel.api.TokenMethod;

/**
 * Method to logout the current user
 */
public final class Logout extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public Logout(OnMethodResponseListener onMethodResponseListener, String token) {
        // The third argument is false here, and no page id is passed, unlike the bets calls.
        super(onMethodResponseListener, token, false);
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "logout";
    }
}
