/*
 * Contract for conditions that become row indexes of a table, read and written as JSON and XML; a
 * null index means no restriction.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.base.ParseJSONWithUID;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONCreator;
import com.fr.stable.xml.XMLable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 指标和控件的过滤条件：给出表里满足条件的行，null表示没有条件。
 */
public interface TargetFilter extends ParseJSONWithUID, JSONCreator, XMLable, Serializable {

	/**
	 * Rows of the table named by key that satisfy the condition, or null when nothing restricts
	 * them.
	 */
	public GroupValueIndex createFilterIndex(BITableKey key);

	/**
	 * 条件字段经cks的关联到表key的行
	 */
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key);

	/**
	 * 把绑定了控件的条件按控件名放进map
	 */
	public void createParaSet(HashMap<String, TargetFilter> map);
}
