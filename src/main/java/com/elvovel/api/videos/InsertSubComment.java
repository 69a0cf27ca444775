package com.elvovel.api.videos;

import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;

/**
 * Reply to a video comment; identical to the profile variant except for the method name.
 */
public class InsertSubComment extends InsertSubCommentFanscup {

    /**
     * Insertar respuesta en un comentario.
     *
     * @param miCallback    Interfaz donde se recibirá la respuesta.
     * @param token         Token usuario logueado.
     * @param itemId        Identificador del elemento comentado.
     * @param commentId     Identificador del comentario al que responder.
     * @param pageFanscupId Identificador de la página a la que pertenece.
     * @param body          Texto del comentario.
     */
    public InsertSubComment(Method.OnMethodResponseListener miCallback, String token, String itemId, String commentId, String pageFanscupId, String body) {
        // commentId selects the parent comment, and itemId is the video that was commented on.
        super(miCallback, token, itemId, commentId, pageFanscupId, body);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }
}
