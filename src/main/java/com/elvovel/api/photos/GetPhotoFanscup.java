package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Cette méthode permet d'obtenir une photo.
 */
public final class GetPhotoFanscup extends TokenMethod {

	/**
	 * L'id de la photo qu'on veut obtenir
	 */
	private String photoId;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token utilisateur
	 * @param photoId L'id de la photo à obtenir
	 */
	public GetPhotoFanscup(Method.OnMethodResponseListener listener, String token, String photoId, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		// A null id is refused so "photo_id" is never sent empty of meaning.
		if(photoId == null)
			throw new IllegalArgumentException();
		this.photoId = photoId;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("photo_id", photoId);
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getPhotoFanscup";
	}

}
