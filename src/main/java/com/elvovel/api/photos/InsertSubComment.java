package com.elvovel.api.photos;

import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;

/**
 * Replies to an existing comment on a photo; both the photo id and the parent comment id are
 * passed on unchanged.
 */
public class InsertSubComment extends InsertSubCommentFanscup {

    /**
     * Crée une requête pour l'api fanscup
     *
     * @param listener    Le listener à appeler à la fin de la requête
     * @param token       Le token de connexion
     * @param itemId      L'id de la photo
     * @param commentId   L'id du commentaire
     * @param pageFanscup Id page fanscup
     * @param body        Le corps du commentaire
     */
    public InsertSubComment(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String pageFanscup, String body) {
        super(listener, token, itemId, commentId, pageFanscup, body);
    }

    @Override
    public String getMethod() {
        return "photos";
    }

}
