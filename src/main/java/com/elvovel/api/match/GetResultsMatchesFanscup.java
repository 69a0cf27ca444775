/*
 * Describes a token-carrying request routed to "match"/"getResultsMatchesFanscup", with no
 * parameters of its own beyond those the base class builds.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

public final class GetResultsMatchesFanscup extends TokenMethod {

    public GetResultsMatchesFanscup(final Method.OnMethodResponseListener listener, String token) {
        super(listener, token, true);
    }

    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getResultsMatchesFanscup";
    }

}
