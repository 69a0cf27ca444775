package com.elvovel.api.profile;

import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;

/**
 * Reply to a comment under the "profile" method; all request building is inherited and only the
 * method name differs from the videos variant.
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
        // Arguments pass through unchanged, so null and empty handling is whatever the parent
        // applies.
        super(miCallback, token, itemId, commentId, pageFanscupId, body);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        // Routes the request to the "profile" method; the sub-method comes from the parent.
        return "profile";
    }
}
