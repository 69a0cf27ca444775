package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Undoes a like; same parameters as LikePhotoFanscup, only the sub-method name differs.
 */
public class DisLikePhotoFanscup extends TokenMethod {

    /**
     * L'id de la photo
     */
    private String photoId;

    /**
     * Crée une requête pour l'api fanscup
     * @param listener Le listener à appeler à la fin de la requête
     * @param photoId La photo liké supprimé
     */
    public DisLikePhotoFanscup(Method.OnMethodResponseListener listener, String token, String photoId, String pageFanscupId) {
        super(listener, token, true, pageFanscupId);
        // A null photo id is rejected before any request is built.
        if(photoId == null)
            throw new IllegalArgumentException();
        this.photoId = photoId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // The key "photo_id" must match the one used by the like call on the same photo.
        params.put("photo_id", this.photoId);
        return params;
    }

    @Override
    public String getMethod() {
        return "photos";
    }

    @Override
    public String getSubMethod() {
        return "disLikePhotoFanscup";
    }

}
