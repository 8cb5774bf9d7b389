/*
 * Decides whether a saved template may be used with a set of available package names. It finds the
 * report node by id, reads the node's report file into a design setting, and walks the setting
 * JSON recursively. Each object stored under "statistics_element" or "table_infor" is parsed as a
 * data column, and its table must belong to at least one available package.
 */
package com.fr.bi.util;

import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.fs.BIDesignReport;
import com.fr.bi.fs.BIDesignSetting;
import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

/**
 * 保存的分析报表的读取。
 */
public class BIReportUtils {

	/**
	 * 节点保存的报表设置，读不到时为null
	 */
	public static JSONObject getBIReportNodeJSON(BIReportNode node) throws Exception {
		// A null node or a node without a report path yields null.
		if (node == null || node.getReportPath() == null) {
			return null;
		}
		BIDesignSetting setting = new BIDesignSetting();
		BIDesignReport report = new BIDesignReport(setting);
		report.setFileName(node.getReportPath());
		// A file that cannot be read yields null.
		if (!report.readXMLFile()) {
			return null;
		}
		return setting.getReportSetting();
	}

	/**
	 * 模板用到的每张表都至少属于一个可用的业务包时，才能使用该模板
	 */
	public static boolean getAccessabilityOfTemplateByUserId(long templateId, Set<String> availablePackages) throws Exception {
		// The report DAO is tried first, and the system favorite and ADHOC lookup is used only
		// when it finds nothing.
		BIReportNode node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(templateId);
		if (node == null) {
			node = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(templateId);
		}
		JSONObject jo = getBIReportNodeJSON(node);
		// A template whose settings cannot be read is treated as not usable.
		return jo != null && isAccessable(jo, availablePackages);
	}

	/**
	 * Arrays pass only if every element passes, and objects pass only if every entry passes. Other
	 * values, empty arrays and empty objects pass, so a setting with no table entries is
	 * accessible.
	 */
	private static boolean isAccessable(Object obj, Set<String> availablePackages) throws Exception {
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			for (int i = 0; i < ja.length(); i++) {
				if (!isAccessable(ja.get(i), availablePackages)) {
					return false;
				}
			}
		} else if (obj instanceof JSONObject) {
			JSONObject jo = (JSONObject) obj;
			JSONArray names = jo.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				String name = names.getString(i);
				Object value = jo.get(name);
				// Under those keys a non-object value is walked recursively like any other entry.
				if (("statistics_element".equals(name) || "table_infor".equals(name)) && value instanceof JSONObject) {
					if (!isTableAccessable((JSONObject) value, availablePackages)) {
						return false;
					}
				} else if (!isAccessable(value, availablePackages)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true at the first package of the column's table found in availablePackages. For
	 * example, the table in {p1, p2} with {p2} available gives true, and a table in no package
	 * gives false.
	 */
	private static boolean isTableAccessable(JSONObject columnJo, Set<String> availablePackages) throws Exception {
		BIDataColumn column = new BIDataColumn();
		column.parseJSON(columnJo);
		Iterator<String> packages = CubeManager.getCubeManager().getPackageNameIterator(column.createKey());
		while (packages.hasNext()) {
			if (availablePackages.contains(packages.next())) {
				return true;
			}
		}
		return false;
	}
}
