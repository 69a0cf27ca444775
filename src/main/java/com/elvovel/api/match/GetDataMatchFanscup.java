/*
 * Describes a "match"/"getDataMatchFanscup" request for one match, sending its identifier as
 * "match_id" alongside the base parameters.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetDataMatchFanscup  extends TokenMethod {

    private String matchId;

    public GetDataMatchFanscup (final Method.OnMethodResponseListener listener, String token, final String matchId, String pageFanscupId) {
        // The four-argument base constructor also hands the page identifier to the base class,
        // which the three-argument form used elsewhere does not take.
        super(listener, token, true, pageFanscupId);
        // Only null is refused; an empty id still builds a request.
        if (matchId == null) throw new IllegalArgumentException();
        this.matchId= matchId;
    }


    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getDataMatchFanscup";
    }

    @Override
    protected Map<String,String> getParams() {
        Map<String, String> m = super.getParams();
        m.put("match_id", matchId);
        return m;
    }


}
