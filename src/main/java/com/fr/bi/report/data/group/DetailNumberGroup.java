/*
 * Builds custom numeric ranges from a JSON definition in the same way as the parent, except that a
 * catch-all group is always appended after the listed ranges. The array is therefore always one
 * longer than group_nodes, and the trailing group is named by use_other or, when that key is
 * absent, "---".
 */
package com.fr.bi.report.data.group;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

/**
 * Detail数值组实现类
 */
public class DetailNumberGroup extends NumberGroup {

	private static final long	serialVersionUID	= -6903398424024204502L;

	@Override
	protected void initGroupCustom(JSONObject jo) throws Exception {
		if (jo.has("group_nodes")) {
			JSONArray ja = jo.getJSONArray("group_nodes");
			int len = ja.length();
			if (jo.has("use_other")) {
				groups = new GroupInfo[len + 1];
				groups[len] = new OtherGroupInfo();
				groups[len].groupName = jo.getString("use_other");
			} else {
				// Unlike the parent, the extra slot exists even without use_other, so values
				// outside every listed range still get a name.
				groups = new GroupInfo[len + 1];
				groups[len] = new OtherGroupInfo();
				groups[len].groupName = "---";
			}
			for (int i = 0; i < len; i++) {
				JSONObject jsonObj = ja.getJSONObject(i);
				groups[i] = new GroupInfo();
				if (jsonObj.has("max") && jsonObj.get("max") instanceof Number) {
					groups[i].max = jsonObj.getDouble("max");
					groups[i].closemax = jsonObj.getBoolean("closemax");
				}
				if (jsonObj.has("min")) {
					groups[i].min = jsonObj.getDouble("min");
					groups[i].closemin = jsonObj.getBoolean("closemin");
				}
				groups[i].groupName = jsonObj.getString("group_name");
			}
			if (jo.has("sort_group_nodes")) {
				sortGroups(jo.getJSONArray("sort_group_nodes"));
			}
		}
	}
}
