/*
 * Requests one page of bets/getClassificationFanscupNew. It hands the token, the true flag and the
 * page id to TokenMethod, then adds the page number to the inherited parameters.
 */
package com.elvovel.api.bets;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetClassificationFanscupNew extends TokenMethod {


    private int page;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */

    public GetClassificationFanscupNew(OnMethodResponseListener onMethodResponseListener, String token, int page, String pageFanscupID) {
        super(onMethodResponseListener, token, true, pageFanscupID);

        // Page 0 is accepted and only negative pages are rejected; this check runs after the base
        // constructor.
        if (page < 0)
            throw new IllegalArgumentException();

        this.page = page;


    }

    @Override
    public String getMethod() {
        return "bets";
    }

    @Override
    public String getSubMethod() {
        return "getClassificationFanscupNew";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Sent under the key "pag" as decimal text, e.g. page 3 becomes "3".
        params.put("pag", Integer.toString(this.page));

        return params;
    }

}
