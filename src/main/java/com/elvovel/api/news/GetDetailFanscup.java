/*
 * Describes a "news"/"getDetailFanscup" request for one news item, sending its identifier as
 * "news_id" with the base parameters and passing the page identifier to the base class.
 */
package com.elvovel.api.news;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetDetailFanscup extends TokenMethod {

    private String newsId;

    public GetDetailFanscup(final Method.OnMethodResponseListener listener, String token, final String newsId, String pageFanscupId) {
        super(listener, token, true, pageFanscupId);
        // A null id throws IllegalArgumentException after the base constructor has run; an empty
        // id is accepted.
        if (newsId == null) throw new IllegalArgumentException();
        this.newsId = newsId;
    }

    /**
     * Returns the id exactly as given to the constructor, so it is never null.
     */
    public String getNewsId() {
        return newsId;
    }


    @Override
    public String getMethod() {
        return "news";
    }

    @Override
    public String getSubMethod() {
        return "getDetailFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        // Adds "news_id" to the map the base class returns, keeping its entries.
        Map<String, String> m = super.getParams();
        m.put("news_id", newsId);
        return m;
    }
}
