/*
 * Submits the user's home and away bet for one bet id to bets/setMyBetFanscupGlobal. The
 * constructor requires all three values, and getParams adds them to the map built by TokenMethod.
 */
package com.elvovel.api.bets;

import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class SetMyBetFanscupGlobal extends TokenMethod {


    String betId;
    String myBetHome;
    String myBetAway;


    /**
     * Constructor
     * @param onMethodResponseListener Listener to receive delegate call when the method response is received
     * @param token User token
     */

    public SetMyBetFanscupGlobal(OnMethodResponseListener onMethodResponseListener, String token, String betId, String myBetHome, String myBetAway, String pageFanscupID) {
        super(onMethodResponseListener, token, true, pageFanscupID);

        // Only null is rejected. The scores stay strings and are never checked as numbers, so ""
        // or "x" pass through unchanged.
        if (betId == null || myBetHome == null || myBetAway == null)
            throw new IllegalArgumentException();

        this.betId = betId;
        this.myBetAway = myBetAway;
        this.myBetHome = myBetHome;


    }

    @Override
    public String getMethod() {
        return "bets";
    }

    @Override
    public String getSubMethod() {
        return "setMyBetFanscupGlobal";
    }

    @Override
    protected Map<String, String> getParams() {
        // Building on the parent's map keeps its base entries, then adds the three bet keys.
        Map<String, String> params = super.getParams();

        params.put("bet_id", this.betId);
        params.put("my_bet_home", this.myBetHome);
        params.put("my_bet_away", this.myBetAway);

        return params;
    }

}
