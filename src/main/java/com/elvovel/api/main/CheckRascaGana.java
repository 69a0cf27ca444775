package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

/**
 * Check if exists a valid rasca gana code for the user
 */
public class CheckRascaGana extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public CheckRascaGana(OnMethodResponseListener onMethodResponseListener, String token) {
        // Needs only the token, with false and no page id; this class adds no params.
        super(onMethodResponseListener, token, false);
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "checkRascaGana";
    }
}
