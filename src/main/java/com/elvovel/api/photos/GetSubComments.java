package com.elvovel.api.photos;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.Method;

/**
 * Replies to one comment on a photo; all request logic is in GetSubCommentsFanscup, this class
 * only names the "photos" method.
 */
public class GetSubComments extends GetSubCommentsFanscup {

    /**
     * Crée une requête pour l'api fanscup
     *
     * @param listener    Le listener à appeler à la fin de la requête
     * @param token       Le token de l'utilisateur
     * @param commentId   L'id du commentaire dont on veut obtenir les réponses
     * @param pageFanscup Id page fanscup
     * @param page        Le numéro de page des éléments cherchés
     */
    public GetSubComments(Method.OnMethodResponseListener listener, String token, String commentId, String pageFanscup, int page) {
        // No check here on the comment id or page; any validation is left to the parent.
        super(listener, token, commentId, pageFanscup, page);
    }

    @Override
    public String getMethod() {
        return "photos";
    }
}
