/*
 * Describes a "match"/"getExtraInfoMatch" request that sends the match identifier as "match_id"
 * together with whatever parameters the base class builds.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetExtraInfoMatch extends TokenMethod {

    private String matchId;

    public GetExtraInfoMatch(final Method.OnMethodResponseListener listener, String token, String siteId, final String matchId) {
        super(listener, token, false);
        // The null check follows the base constructor, which Java requires first; empty strings
        // pass and are sent unchanged.
        if (matchId == null) throw new IllegalArgumentException();
        this.matchId = matchId;
    }


    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getExtraInfoMatch";
    }

    @Override
    protected Map<String,String> getParams() {
        // Builds on the base parameter map so the inherited entries are kept and only "match_id"
        // is added.
        Map<String, String> m = super.getParams();
        m.put("match_id", matchId);
        return m;
    }
}
