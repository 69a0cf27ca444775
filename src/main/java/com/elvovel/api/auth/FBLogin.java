package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method to login with Facebook
 */
public final class FBLogin extends Method {

    private String fbId;
    private String fbToken;
    private String firstName;
    private String lastName;
    private String email;
    private int gender;
    private int birthdayDay;
    private int birthdayMonth;
    private int birthdayYear;
    private String teamId;

    /**
     * Constructor
     * @param fbId facebook id
     * @param fbToken Token generated with Facebook SDK
     * @param firstName Facebook first name
     * @param lastName Facebook last name
     * @param email Facebook e-mail
     * @param gender Facebook gender
     * @param birthdayDay birthday day
     * @param birthdayMonth birthday month
     * @param birthdayYear birthday year
     * @param teamId Sets the user favorite team
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     */
    public FBLogin(String fbId, String fbToken, String firstName, String lastName, String email, int gender, int birthdayDay, int birthdayMonth, int birthdayYear, String teamId, OnMethodResponseListener onMethodResponseListener) {
        super(onMethodResponseListener);

        // Only the e-mail and the Facebook id are checked; every other value is passed through as
        // given.
        if (email == null || fbId == null)
            throw new IllegalArgumentException();

        this.teamId = teamId;
        this.email = email;
        this.fbId = fbId;
        this.fbToken = fbToken;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.birthdayDay = birthdayDay;
        this.birthdayMonth = birthdayMonth;
        this.birthdayYear = birthdayYear;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "FBLogin";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        // A null token, name or team id is put into the map as a null value.
        params.put("fb_id", fbId);
        params.put("fb_token", fbToken);
        // The agent and the site id are fixed values, sent the same on every call.
        params.put("user_agent", "android");
        params.put("fb_nombre", firstName);
        params.put("fb_apellido", lastName);
        params.put("fb_email", email);
        // Gender and the birthday fields are sent as plain decimal text, so day 5 becomes "5".
        params.put("fb_sex", String.valueOf(gender));
        params.put("fb_dia", String.valueOf(birthdayDay));
        params.put("fb_mes", String.valueOf(birthdayMonth));
        params.put("fb_ano", String.valueOf(birthdayYear));
        params.put("site_id", "0");
        params.put("favorite", teamId);

        return params;
    }
}
