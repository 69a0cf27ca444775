/*
 * Holds the home and away predicted scores nested inside a bet result, as strings.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class BetResultData extends ModelItem{
    
    public String my_bet_away;
    public String my_bet_home;

    public BetResultData(JSONObject obj) {
        // A null object leaves both fields null.
        if(isValidJSON(obj)){
            my_bet_away = unnulifyString(obj.optString("my_bet_away"));
            my_bet_home = unnulifyString(obj.optString("my_bet_home"));
        }
    }
    
    
}
