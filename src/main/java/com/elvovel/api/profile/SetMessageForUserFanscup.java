/*
 * Builds the request for the backend's "profile"/"setMessageForUserFanscup" call, which carries a
 * recipient, a message text and an optional parent message id. getParams starts from the map that
 * TokenMethod builds and adds these entries on top.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class SetMessageForUserFanscup extends TokenMethod {

    private String userRecive;
    private String message;
    private String messageParentId;

    public SetMessageForUserFanscup(OnMethodResponseListener callback,
                                    String token, String userId, String message, String messageParentId) {
        super(callback, token, false);
        // The userId argument is stored as the recipient and sent under the "user_recive" key.
        this.userRecive = userId;
        this.message = message;
        this.messageParentId = messageParentId;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "setMessageForUserFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_recive", userRecive);
        params.put("message", message);
        // When the parent id is null, the "message_parent_id" key is left out of the request
        // instead of being sent empty.
        if(messageParentId!=null)
            params.put("message_parent_id", messageParentId);

        return params;
    }
}
