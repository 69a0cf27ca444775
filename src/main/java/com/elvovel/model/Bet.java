/*
 * Holds one bet on a match, read from a JSON object with snake_case keys; every string passes
 * through unnulifyString, and the result field holds a BetResult built from the nested "result"
 * object.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class Bet extends ModelItem{
    
    public String competition;
    public String match_date;
    public String match_id;
    public String shield_away;
    public String shield_home;
    public String team_name_away;
    public String team_name_home;
    public BetResult result;
    public String result_home;
    public String result_away;
    public String my_bet_home;
    public String my_bet_away;
    public String points_win;
    
    
    /**
     * With a null object the whole body is skipped, so every field stays null rather than empty.
     */
    public Bet(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("bet_id"));
            competition = unnulifyString(obj.optString("competition"));
            match_date = unnulifyString(obj.optString("match_date"));
            match_id = unnulifyString(obj.optString("match_id"));
            shield_away = unnulifyString(obj.optString("shield_away"));
            shield_home = unnulifyString(obj.optString("shield_home"));
            team_name_away = unnulifyString(obj.optString("team_name_away"));
            team_name_home = unnulifyString(obj.optString("team_name_home"));
            
            // optJSONObject gives null when "result" is absent or not an object; BetResult then
            // keeps result_status false and result_data null.
            result = new BetResult(obj.optJSONObject("result")); 
            result_home = unnulifyString(obj.optString("result_home"));
            result_away = unnulifyString(obj.optString("result_away"));
            
            my_bet_home = unnulifyString(obj.optString("my_bet_home"));
            my_bet_away = unnulifyString(obj.optString("my_bet_away"));
            points_win = unnulifyString(obj.optString("points_win"));
        }
    }
    
}
