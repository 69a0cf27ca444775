/*
 * Describes a "news"/"disLikeItFanscup" request for one news item, sending its id as "news_id"
 * along with the base parameters and page identifier.
 */
package com.elvovel.api.news;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class DisLikeItFanscup  extends TokenMethod {

    private String newsId;

    public DisLikeItFanscup( Method.OnMethodResponseListener listener, String token, final String newsId, String pageFanscupId) {
        // The four-argument form passes the page identifier to the base class.
        super(listener, token, true, pageFanscupId);
        // Only a null news id is refused; an empty id is accepted and sent.
        if (newsId == null) throw new IllegalArgumentException();
        this.newsId = newsId;

    }

    @Override
    public String getMethod() {
        return "news";
    }

    @Override
    public String getSubMethod() {
        return "disLikeItFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        // Keeps the base entries and adds "news_id".
        Map<String, String> m = super.getParams();
        m.put("news_id", newsId);
        return m;
    }

}
