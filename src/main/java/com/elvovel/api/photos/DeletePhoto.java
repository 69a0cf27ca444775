package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Permet l'effacement d'une photo. Cette méthode est protègée
 */
public class DeletePhoto extends TokenMethod {

	/**
	 * L'id de la photo à effacer
	 */
	private String photoId;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de connexion
	 * @param photoId La photo à supprimer
	 */
	public DeletePhoto(Method.OnMethodResponseListener listener, String token, String photoId) {
		// The token is required and the third argument is passed as true, as in the other photos
		// requests.
		super(listener, token, true);
		// A null id is refused here so getParams never puts a null "photo_id" value in the map.
		if(photoId == null)
			throw new IllegalArgumentException();
		this.photoId = photoId;
	}

	/**
	 * Renvoie l'id de la photo à effacer
	 * @return L'id de la photo à effacer
	 */
	public String getPhotoId() {
		return photoId;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Added on top of the parent's parameters, so the base token fields stay in the request.
		params.put("photo_id", this.photoId);
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "deletePhoto";
	}

}
