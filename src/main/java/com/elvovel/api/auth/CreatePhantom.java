/*
 * Builds the auth/createPhantom request from the players and teams a user liked. The constructor
 * joins each list's item ids into a comma-separated string once, and getParams later reads those
 * two strings. A list that is null or empty leaves its string empty, so its key is left out of the
 * request.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.model.Player;
import com.elvovel.model.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Method to create an account with what user liked
 */
public final class CreatePhantom extends Method {

    private String playersString = new String();
    private String teamsString = new String();

    /**
     * Constructor
     * @param onMethodResponseListener response delegate
     * @param players liked players
     * @param teams liked teams
     */
    public CreatePhantom(OnMethodResponseListener onMethodResponseListener, ArrayList<Player> players, ArrayList<Team> teams) {
        super(onMethodResponseListener);

        // Only the case where both lists are null is rejected; two empty lists pass and produce an
        // empty parameter map.
        if (players == null && teams == null)
            throw new IllegalArgumentException();

        if (players != null && players.size() > 0) {
            for (Player p : players)
                playersString = playersString.concat(p.item_id).concat(",");

            // Strips the trailing comma the loop leaves, e.g. ids "7" and "9" give "7,9," and then
            // "7,9".
            playersString = playersString.substring(0, playersString.length() - 1);
        }

        if (teams != null && teams.size() > 0) {
            for (Team t : teams)
                teamsString = teamsString.concat(t.item_id).concat(",");

            teamsString = teamsString.substring(0, teamsString.length() - 1);
        }
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "createPhantom";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        // An empty string means no players were given, so the key is left out rather than sent
        // blank.
        if (playersString.length() > 0)
            params.put("players", playersString);

        if (teamsString.length() > 0)
            params.put("teams", teamsString);

        return params;
    }
}
