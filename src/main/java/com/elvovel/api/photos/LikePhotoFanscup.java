package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Permet d'"aimer" une photo
 */
public final class LikePhotoFanscup extends TokenMethod {

	/**
	 * L'id de la photo
	 */
	private String photoId;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de connexion
	 * @param photoId La photo à liker
	 */
	public LikePhotoFanscup(Method.OnMethodResponseListener listener, String token, String photoId, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		// A null photo id is rejected before any request is built.
		if(photoId == null)
			throw new IllegalArgumentException();
		this.photoId = photoId;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Same "photo_id" key as the dislike call, so both act on one photo.
		params.put("photo_id", this.photoId);
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "likePhotoFanscup";
	}

}
