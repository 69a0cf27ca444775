/*
 * Binds the shared sub-comment listing request to the "news" method, passing the comment id, page
 * identifier and page number straight to the base constructor.
 */
package com.elvovel.api.news;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.Method;

public class GetSubComments extends GetSubCommentsFanscup {

    public GetSubComments(final Method.OnMethodResponseListener listener, String token, String commentId, String pageFanscupId, int page) {
        super(listener, token, commentId, pageFanscupId, page);
    }

    @Override
    public String getMethod() {
        return "news";
    }

}
