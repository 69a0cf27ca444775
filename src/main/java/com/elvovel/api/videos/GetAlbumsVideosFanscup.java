package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

/**
 * Lists the video albums of a page; it adds no parameters beyond those from the parent.
 */
public final class GetAlbumsVideosFanscup extends TokenMethod {

    /**
     * Obtener todos los albumes de vídeos del equipo.
     *
     * @param callback Devolución de llamada.
     * @param token    Token del usuario.
     * @param pageId   Identificador de la página sobre la que revisar.
     */
    public GetAlbumsVideosFanscup(OnMethodResponseListener callback, String token, String pageId) {
        // All parameters come from the parent; pageId scopes the query.
        super(callback, token, true, pageId);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "getAlbumsVideosFanscup";
    }

}
