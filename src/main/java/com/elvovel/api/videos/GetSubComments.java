package com.elvovel.api.videos;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.Method;

/**
 * Fetches paged replies to a comment in the video section.
 */
public class GetSubComments extends GetSubCommentsFanscup {

    /**
     * Obtener los subcomentarios del comentario indicado.
     *
     * @param miCallback    Interfaz donde se recibirá la respuesta.
     * @param token         Token usuario logueado.
     * @param commentId     Identificador del comentario.
     * @param pageFanscupId Identificador de la página a la que pertenece.
     * @param page          Página de comentarios.
     */
    public GetSubComments(Method.OnMethodResponseListener miCallback, String token, String commentId, String pageFanscupId, int page) {
        // The arguments pass through unchanged; page is not validated here.
        super(miCallback, token, commentId, pageFanscupId, page);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }
}
