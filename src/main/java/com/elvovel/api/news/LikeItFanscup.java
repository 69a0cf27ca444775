/*
 * Describes a "news"/"likeItFanscup" request for one news item, sending its id as "news_id" along
 * with the base parameters and the page identifier.
 */
package com.elvovel.api.news;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class LikeItFanscup extends TokenMethod {

    private String newsId;

    public LikeItFanscup( Method.OnMethodResponseListener listener, String token, final String newsId, String pageFanscupId) {
        // The four-argument base constructor also receives the page identifier.
        super(listener, token, true, pageFanscupId);
        // Only null is rejected; an empty id still builds a request.
        if (newsId == null) throw new IllegalArgumentException();
        this.newsId = newsId;
    }

    @Override
    public String getMethod() {
        return "news";
    }

    @Override
    public String getSubMethod() {
        return "likeItFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        // Extends the inherited map, so base entries are sent along with "news_id".
        Map<String, String> m = super.getParams();
        m.put("news_id", newsId);
        return m;
    }
}
