package com.elvovel.api.main;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Get the remote settings of the app (ads, update, block)
 */
public final class GetConstants extends Method {

    private String appName;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param appName Site id of the app, or "fanscup" when it has no default team
     */
    public GetConstants(OnMethodResponseListener onMethodResponseListener, String appName) {
        super(onMethodResponseListener);
        this.appName = appName;
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getConstants";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("app_name", appName);

        return params;
    }
}
