/*
 * Base for filter values. JSON reading calls the subclass's parseValue only when a "value" key is
 * present, and JSON writing puts getType() under "type" and createValue() under "value". XML
 * reading and writing do nothing, and equality rests on the concrete class plus getType().
 * Subclasses that hold condition data extend hashCode and equals with their own fields.
 */
package com.fr.bi.report.data.filter.value;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * 过滤值的公共部分：JSON里写"type"，XML不读不写，按类和type比较。
 */
public abstract class AbstractFilterValue implements FilterValue {

	/**
	 * 所有可见行里去掉gvi的行
	 */
	protected static GroupValueIndex createNotIndex(GroupValueIndex gvi, ColumnKey ck) {
		// The complement is taken inside the table's visible rows, so hidden rows are never
		// returned; for a null index every visible row is returned.
		GroupValueIndex all = CubeIndexManager.getInstance().getTableIndex(ck).getAllShowIndex();
		return gvi == null ? all : gvi.NOT().AND(all);
	}

	/**
	 * 没有值匹配时：目标表key里一行也没有
	 */
	protected static GroupValueIndex createEmptyIndex(BITableKey key) {
		// The index is as long as that table's row count, with no row set.
		return LargeGroupValueIndex.createAllEmptyIndex(CubeIndexManager.getInstance().getTableIndex(key).getRowCount());
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		if (jo.has("value")) {
			parseValue(jo);
		}
	}

	/**
	 * 读条件的值，JSON里有"value"时才调用
	 */
	protected void parseValue(JSONObject jo) throws Exception {
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("type", getType());
		jo.put("value", createValue());
		return jo;
	}

	/**
	 * 写在"value"下的条件的值，null时不写
	 */
	protected Object createValue() throws Exception {
		return null;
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
		// Matches equals, so two values of the same class and type always hash alike.
		return 31 + getType();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && getType() == ((FilterValue) obj).getType();
	}
}
