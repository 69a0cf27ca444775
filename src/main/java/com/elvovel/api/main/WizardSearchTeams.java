package com.elvovel.api.main;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Search team for the Wizard
 */
public final class WizardSearchTeams extends Method {

    String string;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param string String to search in the registry
     */
    public WizardSearchTeams(OnMethodResponseListener onMethodResponseListener, String string) {
        super(onMethodResponseListener);
        // Not checked for null; sent as given.
        this.string=string;
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "wizardSearchTeams";
    }

    @Override
    protected Map<String, String> getParams() {
        // A new map is used, so only the search string is sent and no token is added.
        Map<String, String> params = new HashMap<>();

        params.put("string", string);

        return params;
    }
}
