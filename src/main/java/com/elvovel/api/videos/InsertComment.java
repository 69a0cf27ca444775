package com.elvovel.api.videos;

import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;

/**
 * Adds a top-level comment to a video; posting logic is inherited.
 */
public class InsertComment extends InsertCommentFanscup {

    /**
     * Añadir un nuevo comentario al vídeo.
     *
     * @param miCallback    Interfaz donde se recibirá la respuesta.
     * @param token         Token usuario logueado.
     * @param itemId        Identificador del vídeo donde insertar el comentario.
     * @param pageFanscupId Identificador de la página a la que pertenece.
     * @param body          Texto del comentario.
     */
    public InsertComment(Method.OnMethodResponseListener miCallback, String token, String itemId, String pageFanscupId, String body) {
        // The body is passed through unchanged, so any trimming or empty check happens in the
        // parent.
        super(miCallback, token, itemId, pageFanscupId, body);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }
}
