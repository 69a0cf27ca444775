package com.elvovel.api.main;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * To redeem a Rasca Gana code
 */
public class GetRascaGana extends TokenMethod {

    private String code;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     * @param code Prize code to redeem
     */
    public GetRascaGana(OnMethodResponseListener onMethodResponseListener, String token, String code) {
        super(onMethodResponseListener, token, false);
        // The code is not checked for null, unlike the ids in the like and dislike calls.
        this.code = code;
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getRascaGana";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // A null code is put into the map as a null value.
        params.put("code", code);

        return params;
    }
}
