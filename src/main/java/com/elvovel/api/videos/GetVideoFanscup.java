package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Fetches a single video's data by its id.
 */
public final class GetVideoFanscup extends TokenMethod {

    private String videoId;

    /**
     * Obtener datos de un video.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param videoId    Identificador del vídeo.
     */
    public GetVideoFanscup(OnMethodResponseListener miCallback, String token, String videoId) {
        super(miCallback, token, true);
        // A null id fails here instead of sending a request without video_id.
        if (videoId == null) {
            throw new IllegalArgumentException();
        }
        this.videoId = videoId;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "getVideoFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Uses the same key as like, dislike and delete.
        params.put("video_id", videoId);

        return params;
    }

}
