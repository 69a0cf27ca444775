package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return the matches of all the teams followed by the user
 * or a single team if is provide the team_id.
 */

public final class GetMatchesFollows extends TokenMethod {

    /**
     * With no team id, the request covers the matches of every team the user follows.
     */
    public GetMatchesFollows(OnMethodResponseListener onMethodResponseListener, String token) {
        super(onMethodResponseListener, token, false);
    }

    public GetMatchesFollows(OnMethodResponseListener onMethodResponseListener, String token, String team_id) {
        // With a team id, the request is scoped to that team through the page-id constructor.
        super(onMethodResponseListener, token, true, team_id);
    }

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "getMatchesFollows";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        return params;
    }
}
