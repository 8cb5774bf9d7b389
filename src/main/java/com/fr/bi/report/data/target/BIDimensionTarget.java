/*
 * A target bound to one data column, with an optional condition and per-dimension column
 * overrides. parseJSON reads these after the parent's fields. createColumnKey and the privilege
 * checks look dimensions up by name in the "dimension_map" entries, and subclasses turn the column
 * and filter into a summary key.
 */
package com.fr.bi.report.data.target;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段上的指标："statistics_element"（或记录数的"table_infor"）为字段，"conditions"为过滤条件，
 * "dimension_map"为各维度经指标表关联后的字段（带"target_relation"）。
 */
public abstract class BIDimensionTarget extends BISumaryTarget {

	protected BIDataColumn column;
	private Map<String, BIDataColumn> dimensionColumns = new HashMap<String, BIDataColumn>();
	private TargetFilter filter;

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		// "statistics_element" wins over "table_infor" when both are present; with neither, column
		// stays null.
		JSONObject cj = jo.has("statistics_element") ? jo.getJSONObject("statistics_element") : (jo.has("table_infor") ? jo.getJSONObject("table_infor") : null);
		if (cj != null) {
			column = new BIDataColumn();
			column.parseJSON(cj);
		}
		// An array under "conditions" is ignored. Only an object is parsed, and a null parse
		// result leaves no filter.
		if (jo.has("conditions") && !(jo.get("conditions") instanceof JSONArray)) {
			filter = GeneralFilter.parseFilter(jo.getJSONObject("conditions"), userId);
		}
		if (jo.has("dimension_map")) {
			JSONObject dm = jo.getJSONObject("dimension_map");
			JSONArray names = dm.names();
			// The null check covers names() returning null, so an object without names adds no
			// entries.
			for (int i = 0; names != null && i < names.length(); i++) {
				String name = names.getString(i);
				BIDataColumn c = new BIDataColumn();
				c.parseJSON(dm.getJSONObject(name));
				dimensionColumns.put(name, c);
			}
		}
	}

	/**
	 * 维度关联到本指标的表的字段
	 */
	public ColumnKey createColumnKey(BIDimension dim) {
		// A dimension missing from the map passes null to the dimension's own createColumnKey.
		return dim.createColumnKey(dimensionColumns.get(dim.getName()));
	}

	public boolean hasAccessablePrivilege(BIDimension dim, BIDesignSessionIDInfo sessionIDInfo) {
		BIDataColumn convert = dimensionColumns.get(dim.getName());
		// The dimension must be accessible, and so must its mapped column when there is one; an
		// unmapped dimension needs only its own privilege.
		return dim.hasAccessablePrivilege(sessionIDInfo) && (convert == null || convert.hasPackageAccessiblePrivilege(sessionIDInfo));
	}

	public boolean selfAccessablePrivilege(BIDesignSessionIDInfo sessionIDInfo) {
		// False when no column was parsed.
		return column != null && column.hasPackageAccessiblePrivilege(sessionIDInfo);
	}

	public TargetFilter getTargetFilter() {
		return filter;
	}

	/**
	 * 把绑定了控件的过滤条件按控件名放进map
	 */
	public void createParaSet(Map map) {
		if (filter != null) {
			// The cast requires callers to pass a HashMap or a subclass of it; any other Map
			// throws ClassCastException.
			filter.createParaSet((HashMap) map);
		}
	}

	public BIDataColumn getSumary() {
		return column;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o) || getClass() != o.getClass()) {
			return false;
		}
		BIDimensionTarget other = (BIDimensionTarget) o;
		// getClass equality keeps the counter and number subclasses from being equal.
		// dimensionColumns is compared but not hashed, which stays consistent with equals.
		return ComparatorUtils.equals(column, other.column) && ComparatorUtils.equals(filter, other.filter)
				&& dimensionColumns.equals(other.dimensionColumns);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (column == null ? 0 : column.hashCode());
		result = 31 * result + (filter == null ? 0 : filter.hashCode());
		return result;
	}
}
