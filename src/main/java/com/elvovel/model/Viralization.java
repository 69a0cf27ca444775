/*
 * Holds a sharing prompt read from JSON, with times and enabled parsed as integers.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class Viralization extends ModelItem {

	public String hash;
	public String phrase;
	public int times;
	public String url;
	public int enabled;

	public Viralization(JSONObject json) {
		if (isValidJSON(json) == true) {
			item_id = null;
			hash = unnulifyString(json.optString("hash"));
			phrase = unnulifyString(json.optString("phrase"));
			// Integer.parseInt throws NumberFormatException for text that is not a decimal
			// integer, and such a value aborts construction.
			times = Integer.parseInt(unnulifyString(json.optString("times")));
			url = unnulifyString(json.optString("url"));
			enabled = Integer.parseInt(unnulifyString(json.optString("enabled")));
		}
	}

}
