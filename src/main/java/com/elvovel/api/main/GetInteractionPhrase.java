package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

/**
 * Get the phrase and link of the share prompt
 */
public class GetInteractionPhrase extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public GetInteractionPhrase(OnMethodResponseListener onMethodResponseListener, String token) {
        super(onMethodResponseListener, token, false);
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getInteractionPhrase";
    }
}
