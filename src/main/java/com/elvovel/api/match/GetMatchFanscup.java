/*
 * Describes a token-carrying request routed to "match"/"getMatchFanscup" that adds no parameters
 * beyond those supplied by the base class.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

public final class GetMatchFanscup extends TokenMethod {

    public GetMatchFanscup(final Method.OnMethodResponseListener listener, String token) {
        super(listener, token, true);
    }

    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getMatchFanscup";
    }
}
