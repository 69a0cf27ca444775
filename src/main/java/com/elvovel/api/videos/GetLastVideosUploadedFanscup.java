package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

/**
 * Lists recently uploaded videos; it takes no page or item arguments.
 */
public final class GetLastVideosUploadedFanscup extends TokenMethod {

    /**
     * Obtener los últimos vídeos subidos.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     */
    public GetLastVideosUploadedFanscup(OnMethodResponseListener miCallback, String token) {
        // Only the token and the flag are passed, so no page scope is applied.
        super(miCallback, token, true);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "getLastVideosUploadedFanscup";
    }

}
