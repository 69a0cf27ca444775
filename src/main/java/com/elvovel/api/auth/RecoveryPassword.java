/*
 * Builds the auth/recoveryPassword request for a given email. It uses the TokenMethod base with a
 * null token and adds the email to the base parameters.
 */
package com.elvovel.api.auth;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public class RecoveryPassword extends TokenMethod {


    private String email;


    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param email email
     */
    public RecoveryPassword (OnMethodResponseListener onMethodResponseListener, String email) {
        super(onMethodResponseListener, null, false);

        // The null check runs after the super call, so the base constructor has already run when
        // it throws.
        if (email == null)
            throw new IllegalArgumentException();

        this.email = email;

    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "recoveryPassword";
    }
    @Override
    protected Map<String, String> getParams() {
        // Adding to the inherited map keeps any entries TokenMethod supplies next to the email.
        Map<String, String> params = super.getParams();

        params.put("email", email);

        return params;
    }
}
