package com.fr.bi.report.data.filter.value.string;

import com.fr.json.JSONObject;
import com.fr.general.ComparatorUtils;

/**
 * 包含"value"
 */
public class StringLikeFilterValue extends StringFilterValue {

	protected String value = "";

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		if (jo.has("value")) {
			value = jo.getString("value");
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("value", value);
		return jo;
	}

	@Override
	protected boolean matchValue(String v) {
		return v != null && v.contains(value);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && ComparatorUtils.equals(value, ((StringLikeFilterValue) obj).value);
	}
}
