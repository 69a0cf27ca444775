package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Cette méthode permet d'obtenir tous les sous album de l'album fanscup passé en paramètre. Le paramètre include_parent spécifie si on inclut l'album parent dans la réponse ou non.
 */
public final class GetSubAlbumsPhotosFanscup extends TokenMethod {

	/**
	 * L'id de l'album à obtenir
	 */
	private String albumId;

	/**
	 * Spécifie si on inclut l'album lui même dans la réponse
	 */
	private boolean includeParent;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de l'utilisateur
	 * @param albumId L'id de l'album que l'on veut obtenir
	 * @param includeParent Spécifie si on inclut l'album lui même dans la réponse
	 */
	public GetSubAlbumsPhotosFanscup(Method.OnMethodResponseListener listener, String token, String albumId, boolean includeParent, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		// A null album id is refused; includeParent has no null case as a primitive.
		if(albumId == null)
			throw new IllegalArgumentException();
		this.albumId = albumId;
		this.includeParent = includeParent;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", albumId);
		// The flag is sent as "1" or "0" rather than "true" or "false", and the key is always
		// present, so the server never falls back to a default.
		if(includeParent)
			params.put("include_parent", "1");
		else
			params.put("include_parent", "0");
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getSubAlbumsPhotosFanscup";
	}

}
