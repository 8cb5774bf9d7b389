/*
 * Base for text conditions. Subclasses supply matchValue, and that one test drives both node
 * display on the result tree and index building over a column's value map. Position-based
 * subclasses override matchEntry instead of testing text.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.AbstractFilterValue;

import java.util.Map;

/**
 * 文本过滤：既过滤结果树上维度的节点（showNode），也过滤字段的行（createFilterIndex）。
 * 条件的值在JSON的"value"里。
 */
public abstract class StringFilterValue extends AbstractFilterValue {

	/**
	 * 维度dim上的节点node是否显示
	 */
	public boolean showNode(BIDimension dim, Node node) {
		return matchValue(getFilterText(dim, node.getData()));
	}

	/**
	 * 字段的一个值是否满足条件
	 */
	protected abstract boolean matchValue(String value);

	protected static String getFilterText(BIDimension dim, Object data) {
		// A dimension converts raw node data to the object its conditions compare against; without
		// a dimension the data is used as is.
		Object o = dim == null ? data : dim.toFilterObject(data);
		return o == null ? null : o.toString();
	}

	protected static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * 满足matchValue的各个值的行，没有匹配的值时为空
	 */
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		CubeCollectionGetter<Object, GroupValueIndex> map = ck.createValueMap(key);
		GroupValueIndex result = null;
		// No value map gives null, which means no filter rather than no rows.
		if (map == null) {
			return null;
		}
		int i = 0;
		int size = map.size();
		for (Map.Entry<Object, GroupValueIndex> entry : map.entrySet()) {
			// i++ runs for every entry, so position counts every entry, matched or not. Entries
			// whose index is null are skipped.
			if (matchEntry(entry.getKey(), i++, size) && entry.getValue() != null) {
				result = result == null ? entry.getValue() : result.OR(entry.getValue());
			}
		}
		// When nothing matched, createEmptyIndex is returned, so "no rows match" stays distinct
		// from the null of "no filter".
		return result == null ? createEmptyIndex(key) : result;
	}

	protected boolean matchEntry(Object value, int position, int size) {
		return matchValue(value == null ? null : value.toString());
	}
}
