package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值过滤：既过滤结果树上指标的值（showNode），也过滤字段的行（createFilterIndex）。
 * 条件的值在JSON的"value"里。
 */
public abstract class NumberFilterValue implements FilterValue {

	/**
	 * 节点上该指标的值是否满足条件
	 */
	public abstract boolean showNode(Node node, TargetGettingKey key);

	protected static Number getNodeValue(Node node, TargetGettingKey key) {
		return key == null ? null : node.getSumaryValue(key);
	}

	/**
	 * 同一父节点下各兄弟节点的非空值
	 */
	protected static List<Double> getSiblingValues(Node node, TargetGettingKey key) {
		List<Double> values = new ArrayList<Double>();
		List<Node> siblings = new ArrayList<Node>();
		if (node.getParent() == null) {
			siblings.add(node);
		} else {
			siblings.addAll(node.getParent().getChilds());
		}
		for (Node n : siblings) {
			Number v = getNodeValue(n, key);
			if (v != null) {
				values.add(v.doubleValue());
			}
		}
		return values;
	}

	protected static CubeTable getTable(ColumnKey ck) {
		return CubeIndexManager.getInstance().getTableIndex(ck);
	}

	/**
	 * 字段值落在分组区间里的行
	 */
	protected static GroupValueIndex createGroupedIndex(ColumnKey ck, BITableKey key, NumberGroup.GroupInfo info) {
		CubeTable table = getTable(ck);
		return table.createGroupedIndex(ck.getRelationList(key), ck.getColumnIndex(table), info);
	}

	/**
	 * 所有可见行里去掉gvi的行
	 */
	protected static GroupValueIndex createNotIndex(GroupValueIndex gvi, ColumnKey ck) {
		GroupValueIndex all = getTable(ck).getAllShowIndex();
		return gvi == null ? all : gvi.NOT().AND(all);
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("type", getType());
		return jo;
	}

	@Override
	public void readXML(XMLableReader reader) {
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int hashCode() {
		return 31 + getType();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && getType() == ((NumberFilterValue) obj).getType();
	}
}
