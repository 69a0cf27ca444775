/*
 * Builds the request for the backend's "profile"/"setMessageReadFanscup" call. It sends the given
 * user id under "user_id", added to the parameters that TokenMethod supplies.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class SetMessageReadFanscup extends TokenMethod {

    private String userId;

    public SetMessageReadFanscup(OnMethodResponseListener callback,
                                 String token, String userId) {
        super(callback, token, false);
        // The id is stored as given, with no null check, and getParams passes it through
        // unchanged.
        this.userId = userId;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "setMessageReadFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", userId);

        return params;
    }

}
