/*
 * Keeps values at or above an average. For nodes, this is the mean of the non-null sibling values;
 * for rows, it is the mean of the field's non-null values over the table's visible rows. The match
 * test and the group bounds are separate hooks, so SmallThanAvg can flip both.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.NumberGroup;

import java.util.List;

/**
 * 大于等于平均值：节点和兄弟节点的平均比，行和字段所有非空值的平均比
 */
public class NumberLargeThanOREqualsAvgFilterValue extends NumberFilterValue {

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		Number v = getNodeValue(node, key);
		if (v == null) {
			return false;
		}
		List<Double> values = getSiblingValues(node, key);
		double sum = 0;
		for (Double d : values) {
			sum += d.doubleValue();
		}
		// For siblings 2, 4 and 9 the mean is 5, so the node with 9 is shown and the one with 4 is
		// not.
		return match(v.doubleValue(), sum / values.size());
	}

	protected boolean match(double v, double avg) {
		return v >= avg;
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		// For column values 1, 2 and 6 the mean is 3, giving the closed group [3,
		// Double.MAX_VALUE].
		return createGroupedIndex(ck, key, createGroupInfo(getColumnAvg(ck)));
	}

	protected NumberGroup.GroupInfo createGroupInfo(double avg) {
		return NumberGroup.GroupInfo.createGroupInfo(avg, true, Double.MAX_VALUE, true);
	}

	private static double getColumnAvg(ColumnKey ck) {
		CubeTable table = getTable(ck);
		int column = ck.getColumnIndex(table);
		GroupValueIndex all = table.getAllShowIndex();
		// An empty relation array reads nulls from the column's own table; a null result is
		// treated as having no null rows.
		GroupValueIndex nullIndex = table.getNumberNullIndex(new BITableRelation[0], column);
		GroupValueIndex values = nullIndex == null ? all : nullIndex.NOT().AND(all);
		long count = values.get1PostionCount();
		// With no non-null rows the average falls back to 0.
		return count == 0 ? 0 : table.getSUMValue(values, column) / count;
	}
}
