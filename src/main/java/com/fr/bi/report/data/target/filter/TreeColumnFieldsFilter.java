/*
 * Filters rows by selections in a tree of columns. parseJSON reads one column per level and the
 * selected paths, each cut to at most the number of levels. createFilterIndex ANDs one
 * single-value IN index per level of a path, then ORs the paths together. No control bindings are
 * kept, and the parsed JSON is returned for output.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.string.StringINFilterValue;
import com.fr.fs.control.UserControl;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 树控件的过滤：各层字段在"statistics_elements"里，选中的路径在"value"里（每条路径是各层的值），
 * 满足任一条路径（路径上每层都相等）的行。
 */
public class TreeColumnFieldsFilter implements TargetFilter {
	private static final long serialVersionUID = 4290572957196810273L;
	private static String XML_TAG = "TreeColumnFieldsFilter";

	private BIDataColumn[] columns = new BIDataColumn[0];
	private String[][] paths = new String[0][];
	private JSONObject valueJo;

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		valueJo = jo;
		if (jo.has("statistics_elements")) {
			// Columns must be parsed before paths, since each path is trimmed to the column count.
			JSONArray ja = jo.getJSONArray("statistics_elements");
			columns = new BIDataColumn[ja.length()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new BIDataColumn();
				columns[i].parseJSON(ja.getJSONObject(i));
			}
		}
		if (jo.has("value")) {
			JSONArray ja = jo.getJSONArray("value");
			paths = new String[ja.length()][];
			for (int i = 0; i < paths.length; i++) {
				JSONArray path = ja.getJSONArray(i);
				// Example: with 2 columns, path ["A","B","C"] keeps ["A","B"]; a shorter path
				// stays short and constrains only its first levels.
				paths[i] = new String[Math.min(path.length(), columns.length)];
				for (int j = 0; j < paths[i].length; j++) {
					paths[i][j] = path.getString(j);
				}
			}
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return valueJo;
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
		// Null cks means each level is filtered directly on its own column for key, without
		// relations.
		return createFilterIndex(null, key);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
		GroupValueIndex result = null;
		for (int i = 0; i < paths.length; i++) {
			GroupValueIndex pathIndex = null;
			for (int j = 0; j < paths[i].length; j++) {
				Set<Object> value = new HashSet<Object>();
				value.add(paths[i][j]);
				StringINFilterValue fv = new StringINFilterValue(value);
				ColumnKey ck = columns[j].createColumnKey();
				// With cks, the single-value filter is applied through those relations by
				// CubeEngineUtils; without cks, it is applied directly to the column.
				GroupValueIndex gvi = cks == null ? fv.createFilterIndex(ck, key) : CubeEngineUtils.createRelationFilterIndex(fv, cks, ck, key);
				// Levels giving null impose nothing, so a path whose levels all give null is
				// skipped entirely.
				if (gvi != null) {
					pathIndex = pathIndex == null ? gvi : pathIndex.AND(gvi);
				}
			}
			if (pathIndex != null) {
				// Example: paths [A,x] and [B] give (A AND x) OR B.
				result = result == null ? pathIndex : result.OR(pathIndex);
			}
		}
		// No paths, or no columns, yield null, meaning no restriction.
		return result;
	}

	/**
	 * Registers nothing, since tree selections are not bound to controls here.
	 */
	@Override
	public void createParaSet(HashMap<String, TargetFilter> map) {
	}

	@Override
	public void readXML(XMLableReader reader) {
		if (reader.getTagName().equals(XML_TAG) || reader.getTagName().equals("value")) {
			try {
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
		// Shallow copy: columns, paths and valueJo are shared with the clone.
		return super.clone();
	}

	@Override
	public int hashCode() {
		// valueJo is left out of hash and equality; only columns and paths count.
		return 31 * Arrays.hashCode(columns) + Arrays.deepHashCode(paths);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TreeColumnFieldsFilter other = (TreeColumnFieldsFilter) obj;
		return Arrays.equals(columns, other.columns) && Arrays.deepEquals(paths, other.paths);
	}
}
