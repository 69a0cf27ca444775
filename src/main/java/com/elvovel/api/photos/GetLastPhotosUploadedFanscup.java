package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Cette méthode permet d'obtenir les dernière photos uploadés.
 */
public final class GetLastPhotosUploadedFanscup extends TokenMethod {

	/**
	 * Le nombre de photos qu'on veut obtenir
	 */
	private int numPhotos;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token utilisateur
	 * @param numPhotos Le nombre de photos que l'on veut obtenir
	 */
	public GetLastPhotosUploadedFanscup(Method.OnMethodResponseListener listener, String token, int numPhotos) {
		// This constructor takes no Fanscup page id, unlike most other photo requests.
		super(listener, token, true);
		// Zero or negative counts are refused, so "num_photos" is always at least 1.
		if(numPhotos <= 0)
			throw new IllegalArgumentException();
		this.numPhotos = numPhotos;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Sent as decimal text, e.g. 20 becomes "20".
		params.put("num_photos", Integer.toString(numPhotos));
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getLastPhotosUploadedFanscup";
	}
}
