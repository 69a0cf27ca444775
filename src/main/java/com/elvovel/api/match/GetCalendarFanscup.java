/*
 * Describes a token-carrying API request that the base class routes to method "match", sub-method
 * "getCalendarFanscup", sending only the parameters the base class supplies.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

public final class GetCalendarFanscup extends TokenMethod {

    public GetCalendarFanscup(final Method.OnMethodResponseListener listener, String token) {
        super(listener, token, true);
    }

    @Override
    public String getMethod() {
        return "match";
    }

    @Override
    public String getSubMethod() {
        return "getCalendarFanscup";
    }
}
