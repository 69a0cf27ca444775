/*
 * Describes the "videos"/"uploadVideoFanscup" request, adding album id, title and link parameters
 * to those supplied by TokenMethod.
 */
package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class UploadVideoFanscup extends TokenMethod {

    /**
     * No constructor here assigns these three fields, so after the protected constructor they stay
     * null.
     */
    private String albumId;
    private String title;
    private String link;

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "uploadVideoFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // All three keys are always added, whatever the field values are.
        params.put("album_id", albumId);
        params.put("title", title);
        params.put("link", link);

        return params;
    }

    /**
     * Passes a null callback and token and leaves the fields null.
     */
    protected UploadVideoFanscup() {
        super(null, null, false);
    }

}
