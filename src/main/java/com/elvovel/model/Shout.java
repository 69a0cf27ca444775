/*
 * Models a located message posted by a user and tied to a site, parsed from JSON with its
 * coordinates stored as floats.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class Shout extends ModelItem{

    public String site_id;
    public String site_name;
    public String site_shield;
    public String site_url;
    public float lat;
    public float lon;
    public String shout_body;
    public String user_id;
    public String user_name;
    public String user_photo;
    public boolean user_status;
    
    public Shout(JSONObject obj) {
        if(isValidJSON(obj)){
            // item_id is set to null explicitly, since no id key is read for a shout.
            item_id = null;
            shout_body = unnulifyString(obj.optString("shout_body"));
            user_id = unnulifyString(obj.optString("user_id"));
            user_name = unnulifyString(obj.optString("user_name"));
            user_photo = unnulifyString(obj.optString("user_photo"));
            // parseBoolean gives true only for "true" in any case; "", "1" or "yes" give false.
            user_status = Boolean.parseBoolean(unnulifyString(obj.optString("user_status")));
            // "lat" and "lon" must hold numeric text; an empty or missing value makes parseFloat
            // throw NumberFormatException.
            lat = Float.parseFloat(unnulifyString(obj.optString("lat")));
            lon = Float.parseFloat(unnulifyString(obj.optString("lon")));
            
            site_id = unnulifyString(obj.optString("site_id"));
            site_name = unnulifyString(obj.optString("site_name"));
            site_shield = unnulifyString(obj.optString("site_shield"));
            site_url = unnulifyString(obj.optString("site_url"));
        }
    }
}
