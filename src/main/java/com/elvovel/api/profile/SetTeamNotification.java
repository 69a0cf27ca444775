package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Sets the notification status for a page on one device; the news flag picks the "noticia" type.
 */
public class SetTeamNotification extends TokenMethod {

    private String deviceToken;
    private String udidToken;
    private int status;
    private boolean isNews;

    /**
     * Insertar o modificar las notificaciones del equipo.
     *
     * @param miCallback  Interfaz donde se recibirá la respuesta.
     * @param token       Token de sesión del usuario.
     * @param deviceToken Token del dispositivo.
     * @param udidToken   Token del UDID/ANDROID_ID del dispositivo.
     * @param pageId      Identificador del elemento.
     * @param status      Estado de las notificaciones.
     * @param isNews      Indica si se trata de "noticias".
     */
    public SetTeamNotification(OnMethodResponseListener miCallback,
                               String token, String deviceToken, String udidToken,
                               String pageId, int status, boolean isNews) {
        // The parent receives pageId together with the true flag, as in the other page-scoped
        // calls.
        super(miCallback, token, true, pageId);
        // Only the device tokens are checked; pageId goes to the parent unchecked.
        if (deviceToken == null || udidToken == null) {
            throw new IllegalArgumentException();
        }
        this.deviceToken = deviceToken;
        this.udidToken = udidToken;
        this.status = status;
        this.isNews = isNews;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        // "Notificacion" is spelled in Spanish in the sub-method name and must match the server
        // exactly.
        return "setTeamNotificacionFanscup";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("device_token", deviceToken);
        params.put("udid_token", udidToken);
        // Sent as a decimal string, e.g. status 1 becomes "1"; no range is enforced.
        params.put("status", Integer.toString(status));
        // When isNews is false the "tipo" key is left out, not sent as false.
        if (isNews) {
            params.put("tipo", "noticia");
        }

        return params;
    }

}
