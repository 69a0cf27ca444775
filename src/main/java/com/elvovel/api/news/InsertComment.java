/*
 * Binds the shared comment-insertion request to the "news" method, handing the item id, page
 * identifier and comment body to the base constructor unchanged.
 */
package com.elvovel.api.news;

import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;

public class InsertComment extends InsertCommentFanscup {

    public InsertComment(final Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, String body) {
        super(listener, token, itemId, pageFanscupId, body);
    }

    @Override
    public String getMethod() {
        return "news";
    }

}
