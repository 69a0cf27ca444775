package com.elvovel.api;

import java.util.Map;

/**
 * Gets a page of the replies to a comment; subclasses only set the method.
 */
public abstract class GetSubCommentsFanscup extends TokenMethod {

    private String commentId;
    private int page;

    /**
     * @param commentId Id of the comment whose replies are wanted
     * @param pageFanscupId Page id, the session's current one when null
     * @param page Page of the replies, from 1
     */
    public GetSubCommentsFanscup(OnMethodResponseListener onMethodResponseListener, String token, String commentId, String pageFanscupId, int page) {
        super(onMethodResponseListener, token, true, pageFanscupId);

        if (commentId == null || page < 0)
            throw new IllegalArgumentException();

        this.commentId = commentId;
        this.page = page;
    }

    @Override
    public String getSubMethod() {
        return "getSubCommentsFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("comment_id", commentId);
        params.put("pag", Integer.toString(page));
        return params;
    }
}
