package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

/**
 * To retrieve shouts for the map
 */
public class GetShoutsMap extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public GetShoutsMap(OnMethodResponseListener onMethodResponseListener, String token) {
        // Needs only the token, with false and no page id; this class adds no params.
        super(onMethodResponseListener, token, false);
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getShoutsInMap";
    }
}
