/*
 * Represents a news article, either parsed from JSON or built from a few known values. The JSON
 * constructor turns the comment and vote counts into ints, with 0 for empty values, and keeps
 * every other field as a string.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class NewsItem extends ModelItem {

    public static String AD = "ad";

    public String news_title;
    public String news_date;
    public String news_body;
    public String news_src;
    public String news_photo;
    public String full_photo;
    public String news_user_name;
    public String news_user_id;
    public int news_votes;
    public int news_num_comments;
    public String thumbnail;
    
    /**
     * With a null object the strings stay null and both counters stay 0.
     */
    public NewsItem(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("news_id"));
            full_photo = unnulifyString(obj.optString("full_photo"));
            news_body = unnulifyString(obj.optString("news_body"));
            news_date = unnulifyString(obj.optString("news_date"));
            
            
            // After unnulifyString, an absent or null count arrives as "" and gives 0; "12" gives
            // 12, and non-integer text makes parseInt throw NumberFormatException.
            String newNumComments = unnulifyString(obj.optString("news_num_comments"));
            if(newNumComments==null || newNumComments.equalsIgnoreCase("") || newNumComments.equalsIgnoreCase("null")){
                news_num_comments = 0;
            }else{
                news_num_comments = Integer.parseInt(newNumComments);
            }
            news_photo = unnulifyString(obj.optString("news_photo"));
            news_src = unnulifyString(obj.optString("news_src"));
            news_title = unnulifyString(obj.optString("news_title"));
            news_user_id = unnulifyString(obj.optString("news_user_id"));
            news_user_name = unnulifyString(obj.optString("news_user_name"));
            
            // Votes follow the same rule as comments: empty becomes 0.
            String newsVotesString = unnulifyString(obj.optString("news_votes"));
            if(newsVotesString==null || newsVotesString.equalsIgnoreCase("") || newsVotesString.equalsIgnoreCase("null")){
                news_votes = 0;
            }else{
                news_votes= Integer.parseInt(newsVotesString);
            }
            
            // thumbnail is also the field the short constructor fills from newThumbnailURL.
            thumbnail = unnulifyString(obj.optString("thumbnail"));

        }
    }
    
    /**
     * Fills only the id, title, thumbnail, author name, date and the two counters; body, source,
     * photos and author id remain null.
     */
    public NewsItem(String newId,String newTitle,String newThumbnailURL,String news_user_name,String date,int news_votes,int news_num_comments){
        this.item_id = newId;
        this.news_title = newTitle;
        this.thumbnail = newThumbnailURL;
        this.news_user_name = news_user_name;
        this.news_votes = news_votes;
        this.news_num_comments = news_num_comments;
        this.news_date = date;
    }
}
