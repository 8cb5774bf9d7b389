/*
 * Combines child conditions into one row index by intersection or union. parseFilter is the
 * factory for all condition kinds and chooses by JSON key in a fixed order. parseJSON calls it for
 * each child, so nested and/or trees build recursively. The parsed JSON is kept and returned
 * unchanged for JSON and XML output.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.fs.control.UserControl;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 且/或组合的过滤条件："andor"为"and"时求交，否则求并，子条件在"condition"里。
 */
public class GeneralFilter implements TargetFilter {
	private static final long serialVersionUID = -3620815479930261842L;
	private static String XML_TAG = "GeneralFilter";

	private boolean isAnd;
	private TargetFilter[] childs;
	private JSONObject valueJo;

	/**
	 * 按JSON里的键选过滤条件的类型，都不是时为null
	 */
	public static TargetFilter parseFilter(JSONObject jo, long userId) throws Exception {
		TargetFilter filter = null;
		// Keys are checked in this order, so an object with both "andor" and "statistics_element"
		// becomes a GeneralFilter.
		if (jo.has("andor")) {
			filter = new GeneralFilter();
		} else if (jo.has("expression")) {
			filter = new FormulaFilter();
		} else if (jo.has("statistics_elements")) {
			filter = new TreeColumnFieldsFilter();
		} else if (jo.has("statistics_element")) {
			// A top-level "field_type" wins; otherwise the one inside "statistics_element" is
			// used. An unknown or missing type gives null.
			int type = jo.has("field_type") ? jo.getInt("field_type") : -1;
			JSONObject se = jo.getJSONObject("statistics_element");
			if (type == -1 && se.has("field_type")) {
				type = se.getInt("field_type");
			}
			switch (type) {
				case 0:
					filter = new NumberFilter();
					break;
				case 1:
					filter = new StringFilter();
					break;
				case 2:
					filter = new DateFilter();
					break;
				default:
					break;
			}
		}
		if (filter != null) {
			filter.parseJSON(jo, userId);
		}
		return filter;
	}

	public TargetFilter[] getChilds() {
		return childs;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		valueJo = jo;
		// Any value other than "and", such as "or", selects union.
		isAnd = ComparatorUtils.equals(jo.getString("andor"), "and");
		List<TargetFilter> list = new ArrayList<TargetFilter>();
		if (jo.has("condition")) {
			JSONArray ja = jo.getJSONArray("condition");
			for (int i = 0; i < ja.length(); i++) {
				TargetFilter f = parseFilter(ja.getJSONObject(i), userId);
				// Unrecognised children are dropped instead of failing the whole filter.
				if (f != null) {
					list.add(f);
				}
			}
		}
		childs = list.toArray(new TargetFilter[list.size()]);
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return valueJo;
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
		GroupValueIndex result = null;
		for (int i = 0; childs != null && i < childs.length; i++) {
			// Children returning null impose no condition and are skipped. With no children, or
			// only null results, the result is null, meaning no filter.
			result = combine(result, childs[i].createFilterIndex(key));
		}
		return result;
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
		GroupValueIndex result = null;
		for (int i = 0; childs != null && i < childs.length; i++) {
			result = combine(result, childs[i].createFilterIndex(cks, key));
		}
		return result;
	}

	private GroupValueIndex combine(GroupValueIndex result, GroupValueIndex gvi) {
		if (gvi == null) {
			return result;
		}
		if (result == null) {
			return gvi;
		}
		// Example: rows {1,2,3} and {2,3,4} give {2,3} with and, and {1,2,3,4} with or.
		return isAnd ? result.AND(gvi) : result.OR(gvi);
	}

	@Override
	public void createParaSet(HashMap<String, TargetFilter> map) {
		for (int i = 0; childs != null && i < childs.length; i++) {
			childs[i].createParaSet(map);
		}
	}

	@Override
	public void readXML(XMLableReader reader) {
		if (reader.getTagName().equals(XML_TAG) || reader.getTagName().equals("value")) {
			try {
				// Reparses from the "value" attribute under the super manager's user id. Errors
				// are printed, not thrown.
				parseJSON(new JSONObject(reader.getAttrAsString("value", "")), UserControl.getInstance().getSuperManagerID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		try {
			writer.attr("value", this.createJSON().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		writer.end();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: childs and valueJo are shared with the clone.
		return super.clone();
	}

	@Override
	public int hashCode() {
		// valueJo is left out of hash and equality, so filters with the same mode and children are
		// equal.
		return 31 * (isAnd ? 1231 : 1237) + Arrays.hashCode(childs);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		GeneralFilter other = (GeneralFilter) obj;
		return isAnd == other.isAnd && Arrays.equals(childs, other.childs);
	}
}
