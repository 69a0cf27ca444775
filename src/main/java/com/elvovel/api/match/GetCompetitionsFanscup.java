/*
 * Describes a token-carrying request routed to "match"/"getCompetitionsFanscup" that sends no
 * parameters of its own beyond those the base class supplies.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

public final class GetCompetitionsFanscup extends TokenMethod {

    public GetCompetitionsFanscup(final Method.OnMethodResponseListener listener, String token) {
        super(listener, token, true);
    }


    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getCompetitionsFanscup";
    }
}
