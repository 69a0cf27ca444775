package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Adds a "dislike" to a video in the context of a page; it mirrors LikeVideoFanscup apart from the
 * sub-method.
 */
public class DisLikeVideoFanscup extends TokenMethod {

    private String videoId;

    /**
     * Insertar un "no me gusta" en un vídeo.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param videoId    Identificador del vídeo.
     * @param pageId     Identificador del elemento al que pertenece (página, usuario...).
     */
    public DisLikeVideoFanscup(OnMethodResponseListener miCallback, String token, String videoId, String pageId) {
        // The pageId goes to the parent, which places it among the request parameters.
        super(miCallback, token, true, pageId);
        // Only videoId is checked; a null pageId is left to the parent.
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
        return "disLikeVideoFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("video_id", videoId);

        return params;
    }

}
