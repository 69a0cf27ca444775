package com.elvovel.api.bets;

import com.elvovel.api.TokenMethod;

public final class GetCurrentBetFanscup  extends TokenMethod {

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */
    public GetCurrentBetFanscup(OnMethodResponseListener onMethodResponseListener, String token, String pageFanscupID) {
        // Only the token and the page id are sent; this class adds no params of its own.
        super(onMethodResponseListener, token, true, pageFanscupID);

    }

    @Override
    public String getMethod() {
        return "bets";
    }

    @Override
    public String getSubMethod() {
        return "getCurrentBetFanscup";
    }


}
