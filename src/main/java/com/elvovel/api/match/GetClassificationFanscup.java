/*
 * Describes a "match"/"getClassificationFanscup" request that adds the required competition
 * identifier to the parameters the base class builds.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetClassificationFanscup extends TokenMethod {

    private String competitionId;

    public GetClassificationFanscup(final Method.OnMethodResponseListener listener, String token, final String competitionId) {
        super(listener, token, false);
        // Only null is rejected, so an empty id is accepted and sent unchanged; the check runs
        // after the base constructor because Java requires that call first.
        if (competitionId == null) throw new IllegalArgumentException();
        this.competitionId = competitionId;
    }

    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getClassificationFanscup";
    }

    @Override
    protected Map<String,String> getParams() {
        // Adds to the map the base class returns rather than building a new one, so any entries it
        // supplies are still sent.
        Map<String, String> m = super.getParams();
        m.put("competition_id", competitionId);
        return m;
    }
}
