package com.elvovel.api.videos;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.Method;

/**
 * Fetches paged comments on a video; only the method name differs from the other comment sections.
 */
public class GetComments extends GetCommentsFanscup {

    /**
     * Obtener los comentarios de un elemento (vídeo en este caso).
     *
     * @param miCallback    Interfaz donde se recibirá la respuesta.
     * @param token         Token usuario logueado.
     * @param itemId        Identificador del elemento.
     * @param pageFanscupId Identificador de la página a la que pertenece.
     * @param page          Página de comentarios.
     */
    public GetComments(Method.OnMethodResponseListener miCallback, String token, String itemId, String pageFanscupId, int page) {
        // The literal true is passed to the parent; page is not checked here.
        super(miCallback, token, itemId, true, pageFanscupId, page);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }
}
