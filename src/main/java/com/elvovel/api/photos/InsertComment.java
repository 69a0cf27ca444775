package com.elvovel.api.photos;

import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;

/**
 * Adds a comment on a photo; the body and ids are handled by InsertCommentFanscup, only the method
 * name is set here.
 */
public class InsertComment extends InsertCommentFanscup {

    /**
     * Crée une requête pour l'api fanscup
     *
     * @param listener    Le listener à appeler à la fin de la requête
     * @param token       Le token de connexion
     * @param itemId      L'id de la photo sur laquelle on veut ajouter le commentaire
     * @param pageFanscup Id page fanscup
     * @param body        Le corps du commentaire
     */
    public InsertComment(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscup, String body) {
        super(listener, token, itemId, pageFanscup, body);
    }

    @Override
    public String getMethod() {
        return "photos";
    }
}
