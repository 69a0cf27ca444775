/*
 * Represents one row of a betting ranking, read from JSON or built directly from user values.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class BetClassificationRow extends ModelItem{
    
    public String position; 
    public String user_id;
    public String user_name;
    public String user_path_photo;
    public String user_status;
    public String points;
    
    
    public BetClassificationRow(JSONObject obj) {
        if(isValidJSON(obj)){
            // The score is read from the "puntuacion" key and the photo below from "avatar_url",
            // so JSON key names and field names differ.
            points = unnulifyString(obj.optString("puntuacion"));
            position = unnulifyString(obj.optString("position"));
            user_id = unnulifyString(obj.optString("user_id"));
            user_name = unnulifyString(obj.optString("user_name"));
            user_path_photo = unnulifyString(obj.optString("avatar_url"));
            user_status = unnulifyString(obj.optString("user_status"));
        }
    }
    
    /**
     * Sets only the three user fields; position, user_status and points stay null.
     */
    public BetClassificationRow(String user_id,String user_name,String user_path_photo) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.user_path_photo = user_path_photo;
    }
   
    
    
}
