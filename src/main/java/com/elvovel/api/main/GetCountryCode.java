package com.elvovel.api.main;

import com.elvovel.api.Method;

/**
 * Get the country of the device, as the server sees it
 */
public final class GetCountryCode extends Method {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     */
    public GetCountryCode(OnMethodResponseListener onMethodResponseListener) {
        super(onMethodResponseListener);
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getCountryCode";
    }
}
