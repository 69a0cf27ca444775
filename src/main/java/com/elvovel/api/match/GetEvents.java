/*
 * Describes a "match"/"getEvents" request whose only added parameter is the match identifier, sent
 * under "match_id" with the base parameters.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetEvents extends TokenMethod {

    private String matchId;

    public GetEvents(final Method.OnMethodResponseListener listener, String token, String siteId, final String matchId) {
        super(listener, token, false);
        // A null match id fails here with IllegalArgumentException, while an empty string is
        // accepted and sent as is.
        if (matchId == null) throw new IllegalArgumentException();
        this.matchId = matchId;
    }


    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getEvents";
    }

    @Override
    protected Map<String,String> getParams() {
        // Keeps the base entries and adds "match_id", so a key of that name from the base class
        // would be overwritten.
        Map<String, String> m = super.getParams();
        m.put("match_id", matchId);
        return m;
    }
}
