package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * Cette méthode permet d'obtenir tous les albums photos.
 */
public final class GetAlbumsPhotosFanscup extends TokenMethod {


	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token utilisateur
	 */
	public GetAlbumsPhotosFanscup(Method.OnMethodResponseListener listener, String token, String pageFanscupId) {
		// No extra parameters: only the token and the Fanscup page id from the parent are sent.
		super(listener, token, true, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		// The server routes on the pair of method "photos" and this sub-method name.
		return "getAlbumsPhotosFanscup";
	}
}
