/*
 * Describes a paged "news"/"getListFanscup" request that sends the page number and the device's
 * current language with the base parameters.
 */
package com.elvovel.api.news;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

public final class GetListFanscup extends TokenMethod {

    private int page;

    public GetListFanscup(final Method.OnMethodResponseListener listener, String token, int page) {
        super(listener, token, true);
        // Zero is a valid page and negative numbers are rejected, so page -1 throws while page 0
        // is accepted.
        if(page < 0) throw new IllegalArgumentException();
        this.page = page;
    }

    public int getPage() {
        return page;
    }


    @Override
    public String getMethod() {
        return "news";
    }

    @Override
    public String getSubMethod() {
        return "getListFanscup";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> m = super.getParams();
        // Sent as a decimal string under the key "pag", so page 3 becomes "3".
        m.put("pag", Integer.toString(page));
        // Read each time parameters are built, not at construction, so a later change to the
        // default locale is picked up, e.g. "en" for an English locale.
        m.put("lang", Locale.getDefault().getLanguage());
        return m;
    }

}
