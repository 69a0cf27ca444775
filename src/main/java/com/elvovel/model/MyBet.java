/*
 * Holds a bet with the same fields as Bet, read from differently named JSON keys such as "fecha",
 * "partido_id", "ruta_escudo_casa" and "puntos"; only "bet_id", "competition" and "result" match
 * Bet's keys.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class MyBet extends ModelItem{
    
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
     * A null object leaves every field null.
     */
    public MyBet(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("bet_id"));
            competition = unnulifyString(obj.optString("competition"));
            match_date = unnulifyString(obj.optString("fecha"));
            match_id = unnulifyString(obj.optString("partido_id"));
            shield_away = unnulifyString(obj.optString("ruta_escudo_fuera"));
            shield_home = unnulifyString(obj.optString("ruta_escudo_casa"));
            team_name_away = unnulifyString(obj.optString("equipo_nombre_fuera"));
            team_name_home = unnulifyString(obj.optString("equipo_nombre_casa"));
            
            // The nested "result" object is parsed exactly as in Bet; if it is absent,
            // result_status is false and result_data is null.
            result = new BetResult(obj.optJSONObject("result")); 
            result_home = unnulifyString(obj.optString("resultado_casa"));
            result_away = unnulifyString(obj.optString("resultado_fuera"));
            
            // The predicted scores come from "mipronostico_casa" and "mipronostico_fuera", and
            // points_win from "puntos".
            my_bet_home = unnulifyString(obj.optString("mipronostico_casa"));
            my_bet_away = unnulifyString(obj.optString("mipronostico_fuera"));
            points_win = unnulifyString(obj.optString("puntos"));
        }
    }
    
}
