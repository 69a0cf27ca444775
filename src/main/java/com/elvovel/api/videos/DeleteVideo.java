/*
 * Builds the "videos"/"deleteVideo" request for a single video id, which is checked when the
 * object is constructed. getParams adds the id as "video_id" to the parameters from TokenMethod,
 * and getVideoId exposes the same value to callers.
 */
package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class DeleteVideo extends TokenMethod {

    private String videoId;

    /**
     * Borrar un vídeo.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param videoId    Identificador del vídeo.
     */
    public DeleteVideo(OnMethodResponseListener miCallback, String token, String videoId) {
        super(miCallback, token, true);
        // A null id throws IllegalArgumentException once the superclass constructor has run, so
        // getParams never puts a null "video_id".
        if (videoId == null) {
            throw new IllegalArgumentException();
        }
        this.videoId = videoId;
    }

    // ---------------------------------------------------------------------------------------------

    public String getVideoId() {
        return videoId;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "deleteVideo";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("video_id", videoId);

        return params;
    }

}
