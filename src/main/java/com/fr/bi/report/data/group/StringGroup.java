/*
 * Maps text values to configured group names and merges a column's value-to-index map under those
 * names. parseJSON fills groups from "details". getGroupName then resolves each value, and
 * createGroupedMap ORs the indexes that share a name. createFilterValueSet goes the other way,
 * turning a group name into the raw values it covers. Values outside every group keep their own
 * text, unless ungroup2Other is 1, which sends them and the "-1" group to ungroup2OtherName.
 */
package com.fr.bi.report.data.group;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeLinkedHashMap;
import com.fr.bi.cube.engine.store.StringColumnKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 文本分组："details"为各组（"group_name"组名，"id"为"-1"表示未分组项，"group_details"组里的值）；
 * "ungroup2Other"为1时不在任何组里的值归到"ungroup2OtherName"组。
 */
public class StringGroup extends Group implements Serializable {

	private static final long serialVersionUID = -6843130725392744025L;

	private int type;
	protected GroupItem[] groups = new GroupItem[0];
	protected int ungroup2Other;
	protected String ungroup2OtherName = "其他";

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		valueJo = jo;
		if (jo.has("type")) {
			type = jo.getInt("type");
		}
		if (jo.has("details")) {
			JSONArray ja = jo.getJSONArray("details");
			// A present "details" array replaces all earlier groups. Missing keys leave earlier or
			// default values untouched.
			groups = new GroupItem[ja.length()];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = new GroupItem();
				groups[i].parseJSON(ja.getJSONObject(i));
			}
		}
		if (jo.has("ungroup2Other")) {
			ungroup2Other = jo.getInt("ungroup2Other");
		}
		if (jo.has("ungroup2OtherName")) {
			ungroup2OtherName = jo.getString("ungroup2OtherName");
		}
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean isNullGroup() {
		// No configured groups means no grouping, so createGroupedMap returns its input unchanged.
		return groups.length == 0;
	}

	/**
	 * 每组里的值
	 */
	protected Set[] createConfigGroupMap() {
		// One set per group, in group order; the sets are independent copies of each group's
		// values.
		Set[] sets = new Set[groups.length];
		for (int i = 0; i < groups.length; i++) {
			sets[i] = new HashSet<String>(Arrays.asList(groups[i].getGroupValue()));
		}
		return sets;
	}

	/**
	 * 值所在的组名；不在组里时归到其他组或保留原值
	 */
	public String getGroupName(String value) {
		// The first group listing the value wins. Example: with groups A{x} and B{x,y}, x gives A,
		// y gives B, and z gives z, or the other name when ungroup2Other is 1.
		for (int i = 0; i < groups.length; i++) {
			if (Arrays.asList(groups[i].getGroupValue()).contains(value)) {
				// With the switch on, values in the "-1" group report the other name instead of
				// that group's own name.
				if (ungroup2Other == 1 && ComparatorUtils.equals(groups[i].getDefaultGroup(), "-1")) {
					return ungroup2OtherName;
				}
				return groups[i].getGroupName();
			}
		}
		return ungroup2Other == 1 ? ungroup2OtherName : value;
	}

	/**
	 * 值到index的map按组名合并
	 */
	public CubeCollectionGetter createGroupedMap(CubeCollectionGetter valueMap) {
		if (isNullGroup() || valueMap == null) {
			return valueMap;
		}
		CubeLinkedHashMap result = new CubeLinkedHashMap();
		// Seeding every group name with null first fixes the output order to configuration order;
		// names from ungrouped values follow in the order they are met.
		for (int i = 0; i < groups.length; i++) {
			result.put(groups[i].getGroupName(), null);
		}
		Iterator it = valueMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			GroupValueIndex gvi = (GroupValueIndex) entry.getValue();
			// Entries with no index are skipped, so values without rows add nothing.
			if (gvi == null) {
				continue;
			}
			String name = getGroupName(entry.getKey() == null ? null : entry.getKey().toString());
			GroupValueIndex old = (GroupValueIndex) result.get(name);
			// Values sharing a name are merged with OR; for example, x and y in group A give
			// rows(x) OR rows(y).
			result.put(name, old == null ? gvi : old.OR(gvi));
		}
		// Seeded groups that received no index are dropped, so the result never holds null
		// indexes.
		CubeLinkedHashMap notNull = new CubeLinkedHashMap();
		Iterator rit = result.entrySet().iterator();
		while (rit.hasNext()) {
			Map.Entry entry = (Map.Entry) rit.next();
			if (entry.getValue() != null) {
				notNull.put(entry.getKey(), entry.getValue());
			}
		}
		return notNull;
	}

	/**
	 * 组名对应的值，不是组名时就是值本身；其他组是ck列里归到它的值
	 */
	public Set createFilterValueSet(String groupName, StringColumnKey ck) {
		Set values = new HashSet();
		for (int i = 0; i < groups.length; i++) {
			// Every group with this name contributes, so groups with duplicate names combine their
			// values.
			if (ComparatorUtils.equals(groups[i].getGroupName(), groupName)) {
				values.addAll(Arrays.asList(groups[i].getGroupValue()));
			}
		}
		// The other group has no stored list, so each value of the column is run through
		// getGroupName again to collect those sent there.
		if (ungroup2Other == 1 && ComparatorUtils.equals(groupName, ungroup2OtherName)) {
			Iterator it = CubeIndexManager.getInstance().getGroupCollection(ck).entrySet().iterator();
			while (it.hasNext()) {
				Object value = ((Map.Entry) it.next()).getKey();
				if (value != null && ComparatorUtils.equals(getGroupName(value.toString()), groupName)) {
					values.add(value);
				}
			}
		}
		// A name matching no group is treated as a raw value; for example, ungrouped "z" yields
		// {"z"}.
		if (values.isEmpty()) {
			values.add(groupName);
		}
		return values;
	}

	@Override
	public Object clone() {
		try {
			StringGroup cloned = (StringGroup) super.clone();
			// The array and each item are cloned so that changes to the copy's groups don't reach
			// this instance.
			cloned.groups = new GroupItem[groups.length];
			for (int i = 0; i < groups.length; i++) {
				cloned.groups[i] = (GroupItem) groups[i].clone();
			}
			return cloned;
		} catch (CloneNotSupportedException e) {
			// If cloning is refused, this same instance is returned instead of a copy.
			return this;
		}
	}

	@Override
	public int hashCode() {
		int result = 31 * type + Arrays.hashCode(groups);
		result = 31 * result + ungroup2Other;
		return 31 * result + (ungroup2OtherName == null ? 0 : ungroup2OtherName.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		StringGroup other = (StringGroup) obj;
		return type == other.type && ungroup2Other == other.ungroup2Other
				&& ComparatorUtils.equals(ungroup2OtherName, other.ungroup2OtherName) && Arrays.equals(groups, other.groups);
	}

	/**
	 * 一个组：组名，id，组里的值
	 */
	public static class GroupItem implements Cloneable, Serializable {
		private static final long serialVersionUID = 1804263319573926730L;
		private String groupName;
		/**
		 * Holds the JSON "id"; "-1" marks the group of ungrouped items.
		 */
		private String defaultGroup;
		private String[] groupValue = new String[0];

		void parseJSON(JSONObject jo) throws Exception {
			if (jo.has("group_name")) {
				groupName = jo.getString("group_name");
			}
			if (jo.has("id")) {
				defaultGroup = jo.getString("id");
			}
			if (jo.has("group_details")) {
				JSONArray ja = jo.getJSONArray("group_details");
				groupValue = new String[ja.length()];
				for (int i = 0; i < groupValue.length; i++) {
					groupValue[i] = ja.getString(i);
				}
			}
		}

		public String getGroupName() {
			return groupName;
		}

		public String getDefaultGroup() {
			return defaultGroup;
		}

		public String[] getGroupValue() {
			return groupValue;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			GroupItem cloned = (GroupItem) super.clone();
			// The values array is copied so that clones don't share it.
			cloned.groupValue = groupValue.clone();
			return cloned;
		}

		@Override
		public int hashCode() {
			// defaultGroup is left out of the hash, though equals compares it; items that are
			// equal still hash alike.
			return 31 * (groupName == null ? 0 : groupName.hashCode()) + Arrays.hashCode(groupValue);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GroupItem)) {
				return false;
			}
			GroupItem other = (GroupItem) obj;
			return ComparatorUtils.equals(groupName, other.groupName) && ComparatorUtils.equals(defaultGroup, other.defaultGroup)
					&& Arrays.equals(groupValue, other.groupValue);
		}
	}
}
