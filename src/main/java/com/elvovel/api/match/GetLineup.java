/*
 * Describes a "match"/"getLineup" request for a single match, adding its identifier as "match_id"
 * to the parameters built by the base class.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetLineup extends TokenMethod {

    private String matchId;

    public GetLineup(final Method.OnMethodResponseListener listener, String token, final String matchId) {
        super(listener, token, false);
        // Rejects only null with IllegalArgumentException, after the base constructor has already
        // run; an empty id is accepted.
        if (matchId == null) throw new IllegalArgumentException();
        this.matchId = matchId;
    }


    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getLineup";
    }

    @Override
    protected Map<String,String> getParams() {
        // Extends the inherited map instead of replacing it, so base entries are sent along with
        // "match_id".
        Map<String, String> m = super.getParams();
        m.put("match_id", matchId);
        return m;
    }
}
