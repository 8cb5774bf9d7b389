/*
 * Matches values in a string set read from the JSON "value" array. The set is written back as an
 * array and decides equality and hashing.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 属于"value"数组里的值
 */
public class StringINFilterValue extends StringFilterValue {

	protected Set<String> values = new HashSet<String>();

	public StringINFilterValue() {
	}

	/**
	 * Each element is stored through toString, with null kept as null, so the set can be built
	 * from any raw value collection.
	 */
	public StringINFilterValue(Set values) {
		for (Object o : values) {
			this.values.add(o == null ? null : o.toString());
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		JSONArray ja = jo.getJSONArray("value");
		for (int i = 0; i < ja.length(); i++) {
			values.add(ja.getString(i));
		}
	}

	@Override
	protected Object createValue() {
		JSONArray ja = new JSONArray();
		for (String v : values) {
			ja.put(v);
		}
		return ja;
	}

	/**
	 * 没有值时不过滤（null）
	 */
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		// An empty set returns null, meaning no restriction, instead of the empty index the parent
		// would build when nothing matched.
		return values.isEmpty() ? null : super.createFilterIndex(ck, key);
	}

	@Override
	protected boolean matchValue(String value) {
		// Exact, case-sensitive membership; null matches only when null was added.
		return values.contains(value);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + values.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && values.equals(((StringINFilterValue) obj).values);
	}
}
