/*
 * Holds a searchable page entry with an id, name, image, enabled flag and favorite flag, parsed
 * from JSON or set directly; searchItems builds a list from an array and can drop disabled
 * entries.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchItem extends ModelItem{
    
    public String nombre;
    public String img;
    public boolean enabled;
    /**
     * Only the direct constructor sets this; JSON parsing keeps the default false.
     */
    public boolean isFavorite = false;
    
    public SearchItem(String itemId,String nombre,String img,boolean enabled,boolean isFavorite){
        this.item_id =itemId;
        this.nombre = nombre;
        this.img = img;
        this.enabled = enabled;
        this.isFavorite = isFavorite;
    }
    
    public SearchItem(JSONObject obj) {
        if(isValidJSON(obj)){
            item_id = unnulifyString(obj.optString("page_fanscup_id"));
            nombre = unnulifyString(obj.optString("nombre"));
            img = unnulifyString(obj.optString("img"));
            
            if(obj.has("enabled")){
                // Zero, negative or non-numeric values disable the item, since optInt gives 0 for
                // non-numeric text; a missing key enables it.
                enabled = (obj.optInt("enabled") <= 0) ? false : true;
            }else{
                enabled = true;
            }
        }
    }
    
    public static ArrayList<SearchItem> searchItems(JSONArray array ,boolean onlyEnableds){
        
        ArrayList<SearchItem> search = new ArrayList<SearchItem>();
        
        SearchItem item;
        for(int i = 0,l = array.length();i<l;i++){
            item = new SearchItem(array.optJSONObject(i));
            // With onlyEnableds true, disabled entries are skipped, including those built from
            // null elements, whose enabled stays false.
            if(onlyEnableds==false || (onlyEnableds ==true && item.enabled) ){
                search.add(item);
            }
        }
        return search;
    }
    
}
