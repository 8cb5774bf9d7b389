/*
 * Reads the optional groups_of_dimensions and groups_of_targets JSON arrays into two-dimensional
 * string arrays for subclasses to use. A missing key leaves the matching field unchanged.
 */
package com.fr.bi.report.data;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.json.JSONParser;

/**
 * 比较复杂的报表, title, 和很多设置都会是放在这个类里面.
 */
public abstract class BIReportSetting implements JSONParser {
	/**
	 * Start as empty arrays, not null, so subclasses can test length before any parse.
	 */
	protected String[][] groups_of_dimensions = new String[0][];
	protected String[][] groups_of_targets = new String[0][];
	@Override
	public void parseJSON(JSONObject json) throws Exception {
		if (json.has("groups_of_dimensions")){
			this.groups_of_dimensions = jsonArrayToStringArray(json.getJSONArray("groups_of_dimensions"));
		}

		if (json.has("groups_of_targets")){
			this.groups_of_targets = jsonArrayToStringArray(json.getJSONArray("groups_of_targets"));
		}
	}

	/**
	 * Each element must itself be an array of strings, e.g. [["a","b"],[]] becomes {{"a","b"},{}};
	 * a non-array element makes getJSONArray throw JSONException.
	 */
	private static String[][] jsonArrayToStringArray(JSONArray json) throws JSONException {
		String[][] array = new String[json.length()][];
		for (int i = 0, len = json.length(); i < len; i++){
			JSONArray temp = json.getJSONArray(i);
			String[] strings = new String[temp.length()];
			for (int j = 0, temp_len = temp.length(); j < temp_len; j++){
				strings[j] = temp.getString(j);
			}
			array[i] = strings;
		}
		return array;
	}
}
