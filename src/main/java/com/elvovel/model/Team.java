/*
 * Represents a team page with an id, name and image, with a JSON array converter and two lookups
 * by id over a team list; equality and both lookups compare item_id ignoring case.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Team extends ModelItem{    
            
    public String teamName;    
    public String img; 
    
    @Override
    public boolean equals(Object o) {
        // Teams with ids "x9" and "X9" are equal.
        return o instanceof Team &&
               this.item_id.equalsIgnoreCase(((Team)o).item_id);
    }
    
    public Team(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("page_fanscup_id"));            
            teamName = unnulifyString(obj.optString("nombre"));          
            img = unnulifyString(obj.optString("img"));
        }
    }
    
    public Team(String teamName,String teamId,String img){
            item_id = teamId;            
            this.teamName = teamName;          
            this.img = img;        
    }
    
    public static ArrayList<Team> teams(JSONArray jsonArray){
        
        ArrayList<Team> teams = new ArrayList<Team>();

        if(jsonArray!=null){
            for(int i = 0,l = jsonArray.length();i<l;i++){
                teams.add(new Team(jsonArray.optJSONObject(i)));
            }
        }
        
        return teams;
    }

    /**
     * Returns true at the first element whose item_id matches searchTeamId ignoring case; a null
     * list, a null searchTeamId or no match gives false.
     */
    public static boolean isInTeamsArray(ArrayList<Team> teamsList,String searchTeamId){
        boolean status = false;
        
        if(teamsList==null){
            return false;
        }
        
        for(int i = 0,l = teamsList.size(); i< l ;  i++){
            try{
                    // A null element or null item_id throws inside the try, and the catch skips
                    // that element and moves on to the next.
                    if(teamsList.get(i).item_id.equalsIgnoreCase(searchTeamId)){
                        status = true;
                        break;
                    }
            }catch(Exception e){
                continue;
            }
        }
        
        return status;
    }
    
    /**
     * Returns the teamName of the first case-insensitive id match, or null when the list or id is
     * null or nothing matches.
     */
    public static String getTeamName(ArrayList<Team> teamsList,String searchTeamId){
        String teamName = null;
        int length;
        if((teamsList==null)||(searchTeamId==null)){
            return null;
        }
        
        length = teamsList.size();
        
        for(int i = 0 ; i< length;  i++){
            try{
                    if(teamsList.get(i).item_id.equalsIgnoreCase(searchTeamId)){
                        teamName = teamsList.get(i).teamName;
                        break;
                    }
            }catch(Exception e){
                continue;
            }
        }
        
        return teamName;
    }
    
    @Override
    public String toString() {
        // String conversion, as in concatenation, shows the team name, or null when it is unset.
        return teamName;
    }
}
