package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Lists the sub-albums of one video album within a page.
 */
public final class GetSubAlbumsVideosFanscup extends TokenMethod {

    private String albumId;

    /**
     * Obtener todos los subalbumes de vídeos de un álbum.
     *
     * @param callback Devolución de llamada.
     * @param token    Token del usuario.
     * @param albumId  Identificador del álbum de vídeos.
     * @param pageId   Identificador de la página sobre la que revisar.
     */
    public GetSubAlbumsVideosFanscup(OnMethodResponseListener callback, String token, String albumId, String pageId) {
        super(callback, token, true, pageId);
        // Rejects a null albumId; an empty string is still accepted.
        if (albumId == null) {
            throw new IllegalArgumentException();
        }
        this.albumId = albumId;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "getSubAlbumsVideosFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Added after the parent's parameters, so it overrides any "album_id" key set there.
        params.put("album_id", albumId);

        return params;
    }

}
