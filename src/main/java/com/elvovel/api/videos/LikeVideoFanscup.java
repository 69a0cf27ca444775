package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Adds a "like" to a video within a page; it pairs with DisLikeVideoFanscup.
 */
public final class LikeVideoFanscup extends TokenMethod {

    private String videoId;

    /**
     * Insertar un "me gusta" en un vídeo.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param videoId    Identificador del vídeo.
     * @param pageId     Identificador del elemento al que pertenece (página, usuario...).
     */
    public LikeVideoFanscup(OnMethodResponseListener miCallback, String token, String videoId, String pageId) {
        // The pageId goes to the parent together with the true flag.
        super(miCallback, token, true, pageId);
        // Only videoId is checked for null.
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
        return "likeVideoFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("video_id", videoId);

        return params;
    }

}
