/*
 * Pairs a team name with a reason text read from JSON, and turns a JSON array into a list of these
 * pairs.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Why extends ModelItem {

	public String team;
	public String reason;

	public Why(JSONObject json) {
		if (isValidJSON(json) == true) {
			team = unnulifyString(json.optString("name"));
			reason = unnulifyString(json.optString("why"));
		}
	}

	public static ArrayList<Why> whys(JSONArray jsonArray) {
		ArrayList<Why> whys = new ArrayList<Why>();
		if (jsonArray != null) {
			// A null array gives an empty list; each index yields one entry, even when
			// optJSONObject returns null for it.
			for (int x = 0; x < jsonArray.length(); x++) {
				Why why = new Why(jsonArray.optJSONObject(x));
				whys.add(why);
			}
		}
		return whys;
	}

}
