/*
 * Binds the shared reply-insertion request to the "news" method, forwarding the item id, parent
 * comment id, page identifier and body unchanged to the base constructor.
 */
package com.elvovel.api.news;

import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;

public class InsertSubComment extends InsertSubCommentFanscup {

    public InsertSubComment(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String pageFanscupId, String body) {
        super(listener, token, itemId, commentId, pageFanscupId, body);
    }

    @Override
    public String getMethod() {
        return "news";
    }
}
