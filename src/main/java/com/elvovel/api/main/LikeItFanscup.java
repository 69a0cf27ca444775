package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class LikeItFanscup extends TokenMethod {

    private String messageId;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     * @param messageId Message identifier

     */
    public LikeItFanscup(OnMethodResponseListener onMethodResponseListener, String token, String messageId, String pageFanscupID) {
        super(onMethodResponseListener, token, true, pageFanscupID);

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
        return "likeItFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("message_id", messageId);

        return params;
    }
}
