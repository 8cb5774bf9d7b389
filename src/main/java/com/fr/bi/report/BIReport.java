/*
 * Analysis report model parsed from the designer's JSON. parseJSON builds the ordered widget list
 * through BIWidgetUtils and gathers the fields that filter controls point at. The other methods
 * find, replace, rename and remove widgets by name or index, and hand out a widget's workbook for
 * a session.
 */
package com.fr.bi.report;

import com.fr.bi.cube.engine.base.ParseJSONWithUID;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.report.widget.BIWidget;
import com.fr.bi.util.BIWidgetUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.main.impl.WorkBook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设计的分析报表：按顺序的组件（"widgets"，组件名到组件），和过滤控件（"controls"，控件的"statistics_element"为字段）。
 */
public class BIReport implements ParseJSONWithUID {

	private List<BIWidget> widgets = new ArrayList<BIWidget>();
	private Set<BITableField> controlColumns = new HashSet<BITableField>();

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		List<BIWidget> list = new ArrayList<BIWidget>();
		if (jo.has("widgets")) {
			JSONObject wjo = jo.getJSONObject("widgets");
			JSONArray names = wjo.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				JSONObject widgetJo = wjo.getJSONObject(names.getString(i));
				if (!widgetJo.has("name")) {
					// A widget object without a name takes its key, so getWidgetByName can find it
					// under that key.
					widgetJo.put("name", names.getString(i));
				}
				list.add(BIWidgetUtils.parseWidget(widgetJo, userId));
			}
		}
		Set<BITableField> columns = new HashSet<BITableField>();
		if (jo.has("controls")) {
			JSONObject cjo = jo.getJSONObject("controls");
			JSONArray names = cjo.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				addControlColumns(columns, cjo.getJSONObject(names.getString(i)));
			}
		}
		// Both are assigned only at the end, so an exception partway through parsing keeps the
		// previous widgets and controls.
		widgets = list;
		controlColumns = columns;
	}

	private static void addControlColumns(Set<BITableField> columns, JSONObject control) throws Exception {
		if (!control.has("statistics_element")) {
			return;
		}
		Object obj = control.get("statistics_element");
		// A single statistics_element is wrapped in a one-element array so both forms go through
		// the same loop; entries that are not objects are skipped.
		JSONArray ja = obj instanceof JSONArray ? (JSONArray) obj : new JSONArray().put(obj);
		for (int i = 0; i < ja.length(); i++) {
			if (ja.get(i) instanceof JSONObject) {
				BIDataColumn column = new BIDataColumn();
				column.parseJSON(ja.getJSONObject(i));
				// The HashSet keeps one copy of fields that compare equal.
				columns.add(new BITableField(column));
			}
		}
	}

	public int getWidgetsCount() {
		return widgets.size();
	}

	public BIWidget getWidget(int index) {
		return widgets.get(index);
	}

	public String getWidgetName(int index) {
		return widgets.get(index).getWidgetName();
	}

	public BIWidget getWidgetByName(String name) {
		int index = getWidgetIndexByName(name);
		// Returns null when no widget has that name; with duplicate names the first one wins,
		// because getWidgetIndexByName stops at the first match.
		return index < 0 ? null : widgets.get(index);
	}

	public int getWidgetIndexByName(String name) {
		for (int i = 0; i < widgets.size(); i++) {
			if (ComparatorUtils.equals(widgets.get(i).getWidgetName(), name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * index为-1时加在最后
	 */
	public void setWidget(int index, BIWidget widget) {
		// Any index out of range appends, not only -1.
		if (index < 0 || index >= widgets.size()) {
			widgets.add(widget);
		} else {
			widgets.set(index, widget);
		}
	}

	public void removeWidget(String name) {
		int index = getWidgetIndexByName(name);
		if (index >= 0) {
			widgets.remove(index);
		}
	}

	public void renameWidgetName(String oldName, String newName) {
		BIWidget widget = getWidgetByName(oldName);
		if (widget != null) {
			widget.setWidgetName(newName);
		}
	}

	public WorkBook createWorkBook(int index, String sessionID) {
		// An index outside the list throws IndexOutOfBoundsException.
		return getWidget(index).createWorkBook(sessionID);
	}

	public Set<BITableField> getControlColumns() {
		// Returns the live set rather than a copy; each parse replaces it with a new one.
		return controlColumns;
	}
}
