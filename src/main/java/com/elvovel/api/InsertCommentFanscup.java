package com.elvovel.api;

import java.util.Map;

/**
 * Comments an item; subclasses only set the method (and may add params).
 */
public abstract class InsertCommentFanscup extends TokenMethod {

    private String itemId;
    private String comment;

    /**
     * @param itemId Id of the commented item
     * @param pageFanscupId Page id, the session's current one when null
     * @param comment Text of the comment
     */
    public InsertCommentFanscup(OnMethodResponseListener onMethodResponseListener, String token, String itemId, String pageFanscupId, String comment) {
        super(onMethodResponseListener, token, true, pageFanscupId);

        if (itemId == null || comment == null)
            throw new IllegalArgumentException();

        this.itemId = itemId;
        this.comment = comment;
    }

    @Override
    public String getSubMethod() {
        return "insertCommentFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("comment", comment);
        return params;
    }
}
