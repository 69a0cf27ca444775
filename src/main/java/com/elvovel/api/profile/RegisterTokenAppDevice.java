package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Registers a device for notifications; every argument is mandatory and lang is normalised before
 * it is sent.
 */
public class RegisterTokenAppDevice extends TokenMethod {

    private String deviceToken;
    private String udidToken;
    private String appName;
    private String os;
    private String lang;

    /**
     * Registrar el token del dispositivo.
     *
     * @param callback    Devolución de llamada desde backend.
     * @param token       Token de sesión del usuario.
     * @param deviceToken Token del dispositivo.
     * @param udidToken   Token del UDID/ANDROID_ID del dispositivo.
     * @param appName     Nombre de la aplicación.
     * @param os          Indica el tipo de dispositivo para mandar notificaciones.
     * @param lang        Idioma del dispositivo ("es" por defecto o el que indique ("ca" == "es")).
     */
    public RegisterTokenAppDevice(OnMethodResponseListener callback,
                                  String token, String deviceToken, String udidToken, String appName, String os, String lang) {
        // Sent without the extra boolean flag that the video calls pass as true.
        super(callback, token, false);
        // Any null argument fails fast here rather than producing a request with a missing field.
        if (deviceToken == null || udidToken == null || appName == null || os == null || lang == null) {
            throw new IllegalArgumentException();
        }
        // Empty or "ca" (any case) becomes "es", so "CA" and "" both send "es" while "en" passes
        // through unchanged.
        this.lang = (!lang.isEmpty() && !lang.equalsIgnoreCase("ca")) ? lang : "es";
        this.deviceToken = deviceToken;
        this.udidToken = udidToken;
        this.appName = appName;
        this.os = os;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        // The server name carries a "New" suffix and must match the backend exactly.
        return "registerTokenAppDeviceFanscupNew";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        // Extends the parent's parameters, so the token fields set there are kept.
        Map<String, String> params = super.getParams();
        params.put("device_token", deviceToken);
        params.put("udid_token", udidToken);
        params.put("app_name", appName);
        params.put("os", os);
        params.put("lang", lang);

        return params;
    }

}
