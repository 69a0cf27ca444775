package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * Retrieve shouts from page - Home
 */
public class GetSiteFeed extends TokenMethod {

    private String lastDate;

    public GetSiteFeed(OnMethodResponseListener onMethodResponseListener, String token, String pageFanscupId, String lastDate) {
        super(onMethodResponseListener, token, true, pageFanscupId);

        // A null date becomes "0", so the "last" param is always sent.
        if (lastDate == null) {
            this.lastDate = "0";
        } else {
            this.lastDate = lastDate;
        }

    }

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     * @param lastDate Optional. Message date to consider as max. Null sends "0".
     */
    public GetSiteFeed(OnMethodResponseListener onMethodResponseListener, String token, String lastDate) {
        // Passes a null page id to the constructor above.
        this(onMethodResponseListener,token,null,lastDate);
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getSiteFeed";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("last", lastDate);
        // Sent from the device's default locale at the time the params are built, not when the
        // object was made.
        params.put("lang", Locale.getDefault().getLanguage());

        return params;
    }
}
