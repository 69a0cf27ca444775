package com.elvovel.api.videos;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Returns one page of the videos in an album; the page number can be read back through getPage.
 */
public final class GetVideosAlbumFanscup extends TokenMethod {

    private String albumId;
    private int page;

    /**
     * Obtener todos los videos de un album.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param albumId    Identificador del álbum.
     * @param pageId     Identificador de la página sobre la que revisar.
     * @param page       Página a consultar.
     */
    public GetVideosAlbumFanscup(OnMethodResponseListener miCallback, String token, String albumId, String pageId, int page) {
        super(miCallback, token, true, pageId);
        // Page 0 is allowed and only negative pages are rejected, so numbering may start at 0.
        if (albumId == null || page < 0) {
            throw new IllegalArgumentException();
        }
        this.albumId = albumId;
        this.page = page;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "videos";
    }

    @Override
    public String getSubMethod() {
        return "getVideosAlbumFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    public int getPage() {
        return page;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("album_id", albumId);
        // The key is "pag", not "page"; for example page 2 is sent as "2".
        params.put("pag", Integer.toString(page));

        return params;
    }

}
