package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method to signup in Fanscup
 */
public final class Signup extends Method {

    String name;
    String surnames;
    String username;
    String email;
    String password;
    String password2;
    Gender gender;
    int birthDateDay;
    int birthDateMonth;
    int birthDateYear;
    String teamId;

    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param name Signup Name
     * @param surnames Signup Surnames
     * @param username Signup Username
     * @param email Signup E-mail
     * @param password Password
     * @param password2 Password2
     * @param gender Signup Gender (see the enum below)
     * @param birthDateDay Signup Birth Date - Day of the month
     * @param birthDateMonth Signup Birth Date - Month of the year
     * @param birthDateYear Signup Birth Date - Year
     * @param teamId Sets the user favorite team
     */
    public Signup(OnMethodResponseListener onMethodResponseListener, String name, String surnames, String username, String email, String password, String password2, Gender gender, int birthDateDay, int birthDateMonth, int birthDateYear, String teamId) {
        super(onMethodResponseListener);

        // Gender and team id are not checked here; a null gender makes the switch below throw a
        // NullPointerException.
        if (name == null || surnames == null || username == null || email == null || password == null || password2 == null)
            throw new IllegalArgumentException();

        this.name = name;
        this.surnames = surnames;
        this.username = username;
        this.email = email;
        this.password = password;
        this.password2 = password2;
        this.gender = gender;
        this.birthDateDay = birthDateDay;
        this.birthDateMonth = birthDateMonth;
        this.birthDateYear = birthDateYear;
        this.teamId = teamId;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "signUp";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("name", name);
        params.put("surnames", surnames);
        params.put("username", username);
        params.put("email", email);
        // Both passwords are sent as given; any check that they match is left to the server.
        params.put("password", password);
        params.put("password2", password2);

        // Only FEMALE maps to "2"; MALE and any other value map to "1".
        switch (gender) {
            case FEMALE:
                params.put("sex", "2");
                break;
            case MALE:
            default:
                params.put("sex", "1");
                break;
        }

        params.put("birth_date_day", Integer.toString(birthDateDay));
        params.put("birth_date_month", Integer.toString(birthDateMonth));
        params.put("birth_date_year", Integer.toString(birthDateYear));

        // Terms acceptance is always sent as "1", and team_id is always "0"; the chosen team goes
        // under "favorite".
        params.put("terms", "1");
        params.put("team_id", "0");
        params.put("favorite", teamId);
        params.put("user_agent", "android");

        return params;
    }

    /**
     * Enum to define Gender
     */
    public enum Gender {
        MALE, FEMALE
    }
}
