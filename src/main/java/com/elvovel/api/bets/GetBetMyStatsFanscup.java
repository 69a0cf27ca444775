package com.elvovel.api.bets;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetBetMyStatsFanscup  extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public GetBetMyStatsFanscup(OnMethodResponseListener onMethodResponseListener, String token, String pageFanscupId) {
        // True plus the page id ties this call to a page, as in the other bets calls.
        super(onMethodResponseListener, token, true, pageFanscupId);
    }

    @Override
    public String getMethod() {
        return "bets";
    }

    @Override
    public String getSubMethod() {
        return "getBetMyStatsFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        // Adds nothing to the map returned by the superclass; the token and page values come from
        // there.
        return super.getParams();
    }

}
