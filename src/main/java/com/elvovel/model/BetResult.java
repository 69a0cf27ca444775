/*
 * Wraps a bet's outcome flag and its nested prediction data, parsed from JSON.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class BetResult extends ModelItem{

    public boolean result_status;
    public BetResultData result_data;
    
    public BetResult(JSONObject obj) {
        if(isValidJSON(obj)){
            // int2bool maps 0, or a missing key, to false.
            result_status = int2bool(obj.optInt("result_status"));
            result_data = new BetResultData(obj.optJSONObject("result_data"));
        }
    }

   
}
