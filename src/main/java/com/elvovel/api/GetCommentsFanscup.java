package com.elvovel.api;

import java.util.Map;

/**
 * Gets a page of the comments of an item; subclasses only set the method (match, news, photos,
 * profile or videos).
 */
public abstract class GetCommentsFanscup extends TokenMethod {

    private String itemId;
    private int page;

    /**
     * @param itemId Id of the commented item
     * @param sendPage true to send a page id
     * @param pageFanscupId Page id, the session's current one when null
     * @param page Page of the comments, from 1
     */
    public GetCommentsFanscup(OnMethodResponseListener onMethodResponseListener, String token, String itemId, boolean sendPage, String pageFanscupId, int page) {
        super(onMethodResponseListener, token, sendPage, pageFanscupId);

        if (itemId == null || page < 0)
            throw new IllegalArgumentException();

        this.itemId = itemId;
        this.page = page;
    }

    /**
     * Lets the listener know which page a response belongs to.
     */
    public int getPage() {
        return page;
    }

    @Override
    public String getSubMethod() {
        return "getCommentsFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("pag", Integer.toString(page));
        return params;
    }
}
