/*
 * Filters a date column to rows whose date, grouped by the "group" mode, equals one of the chosen
 * DateKeys. createFilterIndex reads the column's value map at that grouping and ORs together the
 * row indexes of every key found in the chosen set. parseJSON and createJSON override the base
 * versions to handle "group" and a "value" array of dates.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.AbstractFilterValue;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 日期按group分组后等于所选的值："group"为分组方式，"value"为日期数组。
 */
public class DateKeyTargetFilterValue extends AbstractFilterValue implements DateFilterValue {

	private int group;
	private Set<DateKey> values = new HashSet<DateKey>();

	public DateKeyTargetFilterValue() {
	}

	/**
	 * The given set is stored as passed, not copied, and later parsing adds to it.
	 */
	public DateKeyTargetFilterValue(int group, Set<DateKey> values) {
		this.group = group;
		this.values = values;
	}

	public Set getValues() {
		return values;
	}

	@Override
	public int getType() {
		return 7;
	}

	/**
	 * 值对应分组的行，没有值时为null，没有匹配的值时为空
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		// No chosen values means no filtering, signalled by null. Chosen values with no match
		// instead give an all-empty index, so every row is removed. For example, chosen keys A and
		// B against a map holding B and C yield the rows of B alone.
		if (values == null || values.isEmpty()) {
			return null;
		}
		CubeCollectionGetter<Object, GroupValueIndex> map = new DateColumnKey(ck, group, 0).createValueMap(key);
		if (map == null) {
			return null;
		}
		GroupValueIndex result = null;
		for (Map.Entry<Object, GroupValueIndex> entry : map.entrySet()) {
			if (values.contains(entry.getKey()) && entry.getValue() != null) {
				result = result == null ? entry.getValue() : result.OR(entry.getValue());
			}
		}
		return result == null ? createEmptyIndex(key) : result;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		// Values are added to the existing set without clearing it, so parsing twice merges both
		// lists; "group" keeps its previous value when absent.
		if (jo.has("group")) {
			group = jo.getInt("group");
		}
		if (jo.has("value")) {
			JSONArray ja = jo.getJSONArray("value");
			for (int i = 0; i < ja.length(); i++) {
				DateKey dk = new DateKey();
				dk.parseJSON(ja.getJSONObject(i));
				values.add(dk);
			}
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		// The base writes "type"; "value" is then set here to the date array, which is empty when
		// nothing is chosen.
		JSONObject jo = super.createJSON();
		jo.put("group", group);
		JSONArray ja = new JSONArray();
		for (DateKey dk : values) {
			ja.put(dk.createJSON());
		}
		jo.put("value", ja);
		return jo;
	}

	@Override
	public void transPara(Map<String, List<TargetFilter>> map) {
	}

	@Override
	public String getPara() {
		return null;
	}

	@Override
	public int hashCode() {
		// Unlike the base hash, type is left out; group and the value set decide both hash and
		// equality.
		return 31 * (31 + group) + (values == null ? 0 : values.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DateKeyTargetFilterValue other = (DateKeyTargetFilterValue) obj;
		return group == other.group && (values == null ? other.values == null : values.equals(other.values));
	}
}
