/*
 * Base of the model classes, giving them a shared item_id and helpers that normalize JSON values;
 * it is Serializable, so subclasses can be serialized.
 */
package com.elvovel.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ModelItem implements Serializable {
    
    public String item_id;
 
    protected String unnulifyString(String string){
        // Both null and the text "null" in any case, such as "NULL", become "".
        if(string == null || string.equalsIgnoreCase("null")){
             string = "";
        }
        return string;
    }
    
    protected Boolean isValidJSON(JSONObject obj){
        if(obj!=null){
            return true;
        }else{
            return false;
        }
    }

    protected boolean int2bool(int value){
        // Any non-zero value, negative included, gives true.
        return (value==0)? false : true ;
    }
}
