package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class DisLikeItFanscup extends TokenMethod {

    private String messageId;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     * @param messageId Message identifier

     */
    public DisLikeItFanscup(OnMethodResponseListener onMethodResponseListener, String token, String messageId, String pageFanscupID) {
        // True plus the page id ties the dislike to a page.
        super(onMethodResponseListener, token, true, pageFanscupID);

        // A null id throws before it is stored, so getParams never sends a null message_id.
        if (messageId == null)
            throw new IllegalArgumentException();

        this.messageId = messageId;

    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "disLikeItFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Added to the map returned by the superclass.
        params.put("message_id", messageId);

        return params;
    }
}
