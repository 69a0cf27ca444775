package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Cette méthode permet d'obtenir les photos de l'album passé en paramètre. La réponse est paginée.
 */
public final class GetPhotosAlbumFanscup extends TokenMethod {

	/**
	 * L'id de l'album à obtenir
	 */
	private String albumId;

	/**
	 * La page des éléments
	 */
	private int page;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de l'utilisateur
	 * @param albumId L'id de l'album passé en paramètre
	 * @param page La page des éléments
	 */
	public GetPhotosAlbumFanscup(Method.OnMethodResponseListener listener, String token, String albumId, int page) {
		// Delegates with a null page id, so both constructors share one set of checks.
		this(listener,  token, albumId, null, page);
	}


	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de l'utilisateur
	 * @param albumId L'id de l'album que l'on veut obtenir
	 * @param page La page des éléments
	 */
	public GetPhotosAlbumFanscup(Method.OnMethodResponseListener listener, String token, String albumId, String pageFanscupId, int page) {
		super(listener, token, true, pageFanscupId);
		// Pages start at 0; a negative page or missing album id throws before any request exists.
		if(albumId == null || page < 0)
			throw new IllegalArgumentException();
		this.albumId = albumId;
		this.page = page;
	}

	/**
	 * Renvoie la page des éléments recherchés
	 * @return La page des éléments recherchés
	 */
	public int getPage() {
		// Lets the caller know which page a response belongs to when pages are loaded in turn.
		return page;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", albumId);
		// The page goes under the key "pag", not "page"; page 2 is sent as "2".
		params.put("pag", Integer.toString(page));
		return params;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getPhotosAlbumFanscup";
	}

}
