/*
 * Models one activity-feed entry parsed from JSON, and filters arrays of such entries by type. The
 * constructor copies strings through unnulifyString, turns counters into ints with 0 for empty
 * values, and uses the type to pick which keys supply the title and the share URL. feedItems
 * builds an entry from each element of an array and keeps only photo, video, new, message, ad and
 * EditText-item entries, compared case-insensitively.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem extends ModelItem{
   
    /**
     * These are the values compared against the "type" key; UPLOAD, COMMENT and NOTICIA are not
     * among the types feedItems keeps.
     */
    public static String PHOTO = "photo";
    public static String VIDEO = "video";
    public static String NEW = "new";
    public static String MESSAGE = "message";
    public static String EDIT_TEXT_ITEM = "EditText item";
    public static String AD = "ad";
    public static String UPLOAD = "UPLOAD";
    public static String COMMENT = "COMMENT";
    public static String NOTICIA = "NOTICIA";
    
    public String pageFanscupId;
    public String action;
    public String userId;
    public String userName;
    public String userPic ;
    public String userUrl;
    public String type;
    public String date;
    public boolean likeit;
    public int numlikes;
    public int totalComments;
    public String title;
    public String description;
    public String body;
   
    public String image;
    public String imageBig;
    public String thumb;
    public String photoURL;
     
    public String shareURL;
    public String isFoto;

    // AD ITEM
    public int adPosition;

    public FeedItem(JSONObject obj) {
        if(isValidJSON(obj)){
            // item_id comes from "o_id" and the page id from "page_id".
            item_id = unnulifyString(obj.optString("o_id"));
            pageFanscupId = unnulifyString(obj.optString("page_id"));
            action = unnulifyString(obj.optString("action"));
            userId= unnulifyString(obj.optString("user_id"));
            userName = unnulifyString(obj.optString("user_name"));
            userPic = unnulifyString(obj.optString("user_pic"));
            userUrl = unnulifyString(obj.optString("user_url"));
            type = unnulifyString(obj.optString("type"));
            date = unnulifyString(obj.optString("date"));
            
            // Empty text means false; otherwise Boolean.parseBoolean gives true only for "true" in
            // any case, so "1" or "yes" yields false.
            String like = unnulifyString(obj.optString("likeit"));
            if(like.equalsIgnoreCase("")){
                likeit = false;
            }else{
                likeit= Boolean.parseBoolean(like);
            }
            
            // Counters default to 0 when empty; any other non-integer text makes parseInt throw
            // NumberFormatException out of the constructor.
            String numlikesString = unnulifyString(obj.optString("numlikes"));
            if(numlikesString.equalsIgnoreCase("")){
                numlikes = 0;
            }else{
                numlikes=  Integer.parseInt(numlikesString);
            }
            
            String totalCommentsString = unnulifyString(obj.optString("totalComments"));
            if(totalCommentsString.equalsIgnoreCase("")){
                totalComments= 0;
            }else{
                totalComments = Integer.parseInt(totalCommentsString);
            }

            // photos and videos use the activity title
            if(type.equalsIgnoreCase(FeedItem.PHOTO) || 
                    type.equalsIgnoreCase(FeedItem.VIDEO)){
                // Example: for type "Video" the title comes from "title_activity", while type
                // "new" reads "title".
                title = unnulifyString(obj.optString("title_activity"));
            }else{
                title=  unnulifyString(obj.optString("title"));
            }
            
            description = unnulifyString(obj.optString("description"));
            body = unnulifyString(obj.optString("body"));
            image = unnulifyString(obj.optString("image"));
            imageBig = unnulifyString(obj.optString("image_big"));
            thumb = unnulifyString(obj.optString("thumb"));
            photoURL = unnulifyString(obj.optString("photo_url"));
           
            // Share URL
            if(type.equalsIgnoreCase(FeedItem.NEW)){
                // News entries use "url_noticia" and videos use "urlVideo"; every other type,
                // message and ad included, reads "url_photo".
                shareURL = unnulifyString(obj.optString("url_noticia"));
            }else if(type.equalsIgnoreCase(FeedItem.VIDEO)){
                shareURL = unnulifyString(obj.optString("urlVideo"));
            }else{
                // is a photo or a user_upload url or a photo message
                shareURL = unnulifyString(obj.optString("url_photo"));
            }

            // isFoto is kept as the raw string, not converted to a boolean.
            isFoto = unnulifyString(obj.optString("is_foto"));
            
            // adPosition is 0 when "internal_ad_position" is empty or absent, else its integer
            // value; non-integer text throws NumberFormatException.
            String pos = unnulifyString(obj.optString("internal_ad_position"));
            if(pos.equalsIgnoreCase("")){
                adPosition = 0;
            }else{            
                adPosition = Integer.parseInt(pos);
            }
        }
    }


    /**
     * Returns a new list in array order with other type values dropped; for types
     * ["photo","COMMENT","ad"] the list holds two items.
     */
    public static ArrayList<FeedItem> feedItems(JSONArray jsonArray){
        ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
        FeedItem item;
        for(int i = 0,l=jsonArray.length();i<l;i++){
            item = new FeedItem(jsonArray.optJSONObject(i));
            if(item.type.equalsIgnoreCase(PHOTO) || 
              item.type.equalsIgnoreCase(VIDEO)  ||
              item.type.equalsIgnoreCase(NEW)    ||
              item.type.equalsIgnoreCase(MESSAGE)  ||
              item.type.equalsIgnoreCase(AD)  ||
              item.type.equalsIgnoreCase(EDIT_TEXT_ITEM)
            ){
                   feedItems.add(item);
            }
        }
        
        return feedItems;
    }

}
