package com.elvovel.api.photos;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.Method;

/**
 * Comment listing for a photo; paging and parameters come from GetCommentsFanscup, only the method
 * name "photos" is set here.
 */
public class GetComments extends GetCommentsFanscup {

    /**
     * Crée une requête pour l'api fanscup
     *
     * @param listener    Le listener à appeler à la fin de la requête
     * @param itemId      L'id de la photo pour laquelle on veut obtenir les commentaires
     * @param page        La page des éléments
     * @param token       Le token de l'utilisateur
     * @param pageFanscup Id page Fanscup
     */
    public GetComments(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscup, int page) {
        // The argument order differs from this constructor's: the page id comes after the true
        // flag.
        super(listener, token, itemId, true, pageFanscup, page);
    }

    @Override
    public String getMethod() {
        return "photos";
    }
}
