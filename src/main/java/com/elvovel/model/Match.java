/*
 * Models a match parsed from JSON, holding team names, aliases, shields, scores, penalties,
 * status, minute, stadium and related page ids, all as strings except num_tvs. Every string goes
 * through unnulifyString, so absent or "null" values become empty. The constructor also derives
 * totalComments by adding the home and away comment counts. matches converts a JSON array into a
 * list and returns an empty list for a null array.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Match extends ModelItem{
    
    /**
     * The status is kept as the raw id text; no mapping to a state is done here.
     */
    public String match_status_id;
    public String matchDate;
    public String matchDay;
    public String resultAway;
    public String resultFinalAway;
    public String resultFinalHome;
    public String resultHome;
    public String resultPenaltisAway;
    public String resultPenaltisHome;
    public String shieldAway;
    public String shieldHome;
    public String teamAliasAway;
    public String teamAliasHome;
    public String teamAway;
    public String teamHome;
    public String albumIdPhotos;
    public String albumIdVideos;
    public String competition;
    public String teamAwayId;
    public String teamHomeId;
    public String minut;
    public String stadium;

    
    public String pageFanscupId;
    public String pageFanscupIdLocal;
    public String pageFanscupIdAway;
    public int num_tvs;
    
    public String totalComments;
    
    /**
     * With a null object every string, totalComments included, stays null and num_tvs stays 0.
     */
    public Match(JSONObject obj) {
        if(isValidJSON(obj)){
            // item_id holds "match_id", while pageFanscupId and its local and away variants below
            // hold separate page ids.
            this.item_id = unnulifyString(obj.optString("match_id"));
            this.match_status_id = unnulifyString(obj.optString("match_status_id"));
            this.matchDate = unnulifyString(obj.optString("match_date"));
            this.matchDay = unnulifyString(obj.optString("match_day"));
            this.resultAway = unnulifyString(obj.optString("result_away"));
            this.resultFinalAway = unnulifyString(obj.optString("result_final_away"));
            this.resultFinalHome = unnulifyString(obj.optString("result_final_home"));
            this.resultHome = unnulifyString(obj.optString("result_home"));
            this.resultPenaltisAway = unnulifyString(obj.optString("result_penaltis_away"));
            this.resultPenaltisHome = unnulifyString(obj.optString("result_penaltis_home"));
            this.shieldAway = unnulifyString(obj.optString("shield_away"));
            this.shieldHome = unnulifyString(obj.optString("shield_home"));
            this.teamAliasAway = unnulifyString(obj.optString("team_alias_away"));
            this.teamAliasHome = unnulifyString(obj.optString("team_alias_home"));
            this.teamAway = unnulifyString(obj.optString("team_away"));
            this.teamHome = unnulifyString(obj.optString("team_home"));
            this.albumIdPhotos= unnulifyString(obj.optString("album_id_photos"));
            this.albumIdVideos = unnulifyString(obj.optString("album_id_videos"));
            this.competition = unnulifyString(obj.optString("competition"));
            this.teamAwayId = unnulifyString(obj.optString("team_away_id"));
            this.teamHomeId = unnulifyString(obj.optString("team_home_id"));
            this.minut = unnulifyString(obj.optString("minut"));
            this.competition = unnulifyString(obj.optString("competition"));
            this.matchDate = unnulifyString(obj.optString("match_date"));
            
            this.stadium = unnulifyString(obj.optString("stadium"));
            
            this.pageFanscupId = unnulifyString(obj.optString("page_fanscup_id"));
            this.pageFanscupIdLocal = unnulifyString(obj.optString("page_fanscup_id_local"));
            // The away page id is read from "page_fanscup_id_visitante".
            this.pageFanscupIdAway = unnulifyString(obj.optString("page_fanscup_id_visitante"));
            // "num_tvs" must hold integer text; an empty or absent value makes parseInt throw
            // NumberFormatException, unlike the comment counts below, which default to 0.
            this.num_tvs = Integer.parseInt(unnulifyString(obj.optString("num_tvs")));
            
            
            // total comments of both teams
            int total_home = 0;
            // An empty or absent count counts as 0; non-empty text must parse as an int.
            String total_home_comments_string = unnulifyString(obj.optString("total_home_comments"));
            if(!total_home_comments_string.equalsIgnoreCase("")){
                total_home = Integer.parseInt(total_home_comments_string);
            }
            
            int total_away = 0;
            String total_away_comments_string = unnulifyString(obj.optString("total_away_comments"));
            if(!total_away_comments_string.equalsIgnoreCase("")){
                total_away= Integer.parseInt(total_away_comments_string);
            }
            
            // Stored as a string: home "4" plus away "" gives 4 + 0 = "4", and both empty gives
            // "0".
            this.totalComments = Integer.toString(total_home + total_away);
            
        }
    }
    
    /**
     * An element that is not a JSON object still produces a Match, with its fields left null,
     * because optJSONObject returns null for it.
     */
    public static ArrayList<Match> matches(JSONArray jsonArray ){
        
        ArrayList<Match> matches = new ArrayList<Match>();

        if(jsonArray!=null){
            for(int i = 0,l = jsonArray.length();i<l;i++){
                matches.add(new Match(jsonArray.optJSONObject(i)));
            }
        }
        
        return matches;
    }
}
