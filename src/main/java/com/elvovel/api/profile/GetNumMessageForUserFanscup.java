/*
 * Requests a user's message count through the "profile"/"getNumMessageForUserFanscup" call, adding
 * the given id as user_id to the inherited parameters.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Get the number of messages of the user
 */

public class GetNumMessageForUserFanscup extends TokenMethod {

    private String userId;

    public GetNumMessageForUserFanscup(OnMethodResponseListener onMethodResponseListener, String token, String user_id) {
        super(onMethodResponseListener, token, false);
        // The id is stored without a null check, and getParams sends whatever value was given.
        userId = user_id;
    }

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "getNumMessageForUserFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", userId);
        return params;
    }
}
