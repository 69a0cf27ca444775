/*
 * Binds the shared comment-listing request to the "news" method, passing the item, page identifier
 * and page number through unchanged and fixing its boolean flag to true.
 */
package com.elvovel.api.news;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.Method;

public class GetComments extends GetCommentsFanscup {

    public GetComments(final Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, int page) {
        super(listener, token, itemId, true, pageFanscupId, page);
    }

    @Override
    public String getMethod() {
        return "news";
    }

}
