package com.elvovel.api;

import com.elvovel.Session;

import java.util.Map;

/**
 * Request that sends the user token and, for page-scoped requests, the page id.
 */
public abstract class TokenMethod extends Method {

    private String token;
    private boolean sendPage;
    private String pageFanscupId;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token, left out of the request when null
     * @param sendPage true to send the session's current page id
     */
    protected TokenMethod(OnMethodResponseListener onMethodResponseListener, String token, boolean sendPage) {
        this(onMethodResponseListener, token, sendPage, null);
    }

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token, left out of the request when null
     * @param sendPage true to send a page id
     * @param pageFanscupId Page id to send; when null the session's current page id is sent
     */
    protected TokenMethod(OnMethodResponseListener onMethodResponseListener, String token, boolean sendPage, String pageFanscupId) {
        super(onMethodResponseListener);

        this.token = token;
        this.sendPage = sendPage;
        this.pageFanscupId = pageFanscupId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        if (token != null)
            params.put("token", token);

        if (sendPage) {
            String pageId = pageFanscupId;
            if (pageId == null)
                pageId = Session.getInstance().getCurrentSiteId();
            if (pageId != null)
                params.put("page_fanscup_id", pageId);
        }

        return params;
    }
}
