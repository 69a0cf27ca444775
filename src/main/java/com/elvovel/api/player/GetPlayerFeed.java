package com.elvovel.api.player;

import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * Return all the feeds of the player
 */

public class GetPlayerFeed extends TokenMethod {

    private String lastDate;

    /**
     * @param last_date Time of the last inserted feed, used to paginate if 0 return all the feed
     */
    public GetPlayerFeed(OnMethodResponseListener onMethodResponseListener, String token, String last_date, String page_fanscup_id) {
        // The boolean flag and the page id are passed through to TokenMethod, which decides how
        // they reach the request.
        super(onMethodResponseListener, token, true, page_fanscup_id);

        // A null date becomes "0", which the server treats as a request for the whole feed rather
        // than one page.
        if (last_date == null)
            lastDate = "0";
        else
            lastDate = last_date;
    }

    @Override
    public String getMethod() {
        return "player";
    }

    @Override
    public String getSubMethod() {
        return "getPlayerFeed";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("last_date", lastDate);
        // The language follows the device default locale at the moment the params are built, not
        // when the object is created.
        params.put("lang", Locale.getDefault().getLanguage());

        return params;
    }
}
