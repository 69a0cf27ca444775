/*
 * Holds a notification setting for one page, with an id, name, image and two integer fields,
 * parsed from JSON; goalNotificationConfigItems turns a whole array into a list.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalNotificationConfig extends ModelItem{    
            
    public String nombre;    
    public String img; 
    public int noticia;
    public int partido;
    
    public GoalNotificationConfig(JSONObject obj) {
        if(isValidJSON(obj)){
            this.item_id = unnulifyString(obj.optString("page_fanscup_id"));            
            this.img = unnulifyString(obj.optString("img"));          
            this.nombre = unnulifyString(obj.optString("nombre"));
            // Both "noticia" and "partido" must hold integer text; an empty or missing value
            // becomes "" and parseInt then throws NumberFormatException.
            this.noticia = Integer.parseInt(unnulifyString(obj.optString("noticia")));
            this.partido= Integer.parseInt(unnulifyString(obj.optString("partido")));
        }
    }
    
    /**
     * Keeps every element, in order, with no filtering.
     */
    public static ArrayList<GoalNotificationConfig> goalNotificationConfigItems(JSONArray array){
        ArrayList<GoalNotificationConfig> goalNotifications = new ArrayList<GoalNotificationConfig>();
        GoalNotificationConfig item;
        for(int i = 0,l=array.length();i<l;i++){
            item = new GoalNotificationConfig(array.optJSONObject(i));
            goalNotifications.add(item);
        }
        
        return goalNotifications;
    }
}
