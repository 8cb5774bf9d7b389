package com.fr.bi.aconfig.etloprator;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads an ETL table's operators as "etl": [{etl_type, etl_value}], etl_type being the
 * type name BIETLOpratorCreator knows.
 */
public class BIETLJSONCreator {

	public static void createJSONByOprators(JSONObject jo, List<BIETLOprator> oprators) throws Exception {
		JSONArray ja = new JSONArray();
		for (BIETLOprator oprator : oprators) {
			ja.put(new JSONObject().put("etl_type", oprator.getXMLTAG()).put("etl_value", oprator.createJSON()));
		}
		jo.put("etl", ja);
	}

	/**
	 * Entries of an unknown type are skipped.
	 */
	public static ArrayList<BIETLOprator> createOpratorsByJSON(JSONObject jo) throws Exception {
		ArrayList<BIETLOprator> oprators = new ArrayList<BIETLOprator>();
		JSONArray ja = jo.getJSONArray("etl");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject item = ja.getJSONObject(i);
			BIETLOprator oprator = BIETLOpratorCreator.createOpratorByType(item.getString("etl_type"));
			if (oprator != null) {
				oprator.parseJSON(item.getJSONObject("etl_value"));
				oprators.add(oprator);
			}
		}
		return oprators;
	}
}
