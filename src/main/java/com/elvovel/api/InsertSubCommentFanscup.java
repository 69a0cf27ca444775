package com.elvovel.api;

import java.util.Map;

/**
 * Replies to a comment; subclasses only set the method.
 */
public abstract class InsertSubCommentFanscup extends TokenMethod {

    private String itemId;
    private String commentId;
    private String comment;

    /**
     * @param itemId Id of the commented item
     * @param commentId Id of the comment replied to
     * @param pageFanscupId Page id, the session's current one when null
     * @param comment Text of the reply
     */
    public InsertSubCommentFanscup(OnMethodResponseListener onMethodResponseListener, String token, String itemId, String commentId, String pageFanscupId, String comment) {
        super(onMethodResponseListener, token, true, pageFanscupId);

        if (itemId == null || commentId == null || comment == null)
            throw new IllegalArgumentException();

        this.itemId = itemId;
        this.commentId = commentId;
        this.comment = comment;
    }

    @Override
    public String getSubMethod() {
        return "insertSubCommentFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("comment_id", commentId);
        params.put("comment", comment);
        return params;
    }
}
