/*
 * Represents a player page with an id, name and image, parsed from JSON or built from known
 * values; players converts a JSON array into a list.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Player extends ModelItem{    
            
    public String playerName;    
    public String img; 
    
    /**
     * Two players are equal when their item_id values match ignoring case, as with "AB12" and
     * "ab12".
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Player &&
               this.item_id.equalsIgnoreCase(((Player)o).item_id);
    }
    
    public Player(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("page_fanscup_id"));            
            playerName = unnulifyString(obj.optString("nombre"));          
            img = unnulifyString(obj.optString("img"));
        }
    }
    
    /**
     * The argument order is name first, then id, then image.
     */
    public Player(String playerName,String playerId,String img){
            item_id = playerId;            
            this.playerName = playerName;          
            this.img = img;        
    }
    
    public static ArrayList<Player> players(JSONArray jsonArray){
        
        ArrayList<Player> players = new ArrayList<Player>();

        // A null array gives an empty list.
        if(jsonArray!=null){
            for(int i = 0,l = jsonArray.length();i<l;i++){
                players.add(new Player(jsonArray.optJSONObject(i)));
            }
        }
        
        return players;
    }
    
}
