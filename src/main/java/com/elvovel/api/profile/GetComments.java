/*
 * Reuses GetCommentsFanscup's comment request and changes only the method name to "profile". The
 * item id, true flag, page id and page number are passed on.
 */
package com.elvovel.api.profile;

import com.elvovel.api.GetCommentsFanscup;

/**
 * See comments of feed
 */

public class GetComments extends GetCommentsFanscup {

    public GetComments(OnMethodResponseListener onMethodResponseListener, String token, String itemId, String page_fanscup_id, int page) {
        super(onMethodResponseListener, token, itemId, true, page_fanscup_id, page);
    }

    @Override
    public String getMethod() {
        return "profile";
    }
}
