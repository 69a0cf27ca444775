/*
 * Reuses GetSubCommentsFanscup's request for replies to a comment, changing only the method name
 * to "profile". The comment id, page id and page number are passed on.
 */
package com.elvovel.api.profile;

import com.elvovel.api.GetSubCommentsFanscup;

/**
 * Get comments of comments
 */

public class GetSubComments extends GetSubCommentsFanscup {

    public GetSubComments(OnMethodResponseListener onMethodResponseListener, String token, String comment_id, String page_fanscup_id, int page) {
        super(onMethodResponseListener, token, comment_id, page_fanscup_id, page);
    }

    @Override
    public String getMethod() {
        return "profile";
    }
}
