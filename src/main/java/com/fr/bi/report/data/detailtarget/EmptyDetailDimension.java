/*
 * Stands in for a detail-table column that has no matching field. It is treated as a calculation
 * target with no table, no grouping, no summary key, no sort comparator and no filter index. It
 * takes part in the column list but computes no value itself; its shown value is only what the row
 * map already holds under its name.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.BITargetAndDimension;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * 明细表显示的列找不到对应字段时的空列：当作计算列，没有值（显示为"--"）。
 */
public class EmptyDetailDimension extends BITargetAndDimension implements BIDetailTarget {

	public EmptyDetailDimension(String name) {
		setName(name);
	}

	@Override
	public boolean useGroup() {
		return false;
	}

	@Override
	public CubeIndexGetter createGroupValueMapGetter(BITableKey table) {
		return null;
	}

	@Override
	public ColumnKey createSumaryKey() {
		return null;
	}

	@Override
	public Object createDetailValue(ColumnKey columnKey, Integer p, Map<String, Object> g, Calculator calculator) {
		return null;
	}

	@Override
	public void calculateUsedRelations(Set<ColumnFieldKey> set) {
	}

	@Override
	public int getSortType() {
		return 3;
	}

	@Override
	public Comparator createCompactor() {
		return null;
	}

	@Override
	public BITableKey getTable() {
		return null;
	}

	@Override
	public boolean isCalculateTarget() {
		return true;
	}

	/**
	 * Adds the column name only once, so calling this again with the same list leaves a single
	 * entry.
	 */
	@Override
	public void createViewDimentions(ArrayList<String> dimsList, BIDetailTarget[] allDims) {
		if (!dimsList.contains(getName())) {
			dimsList.add(getName());
		}
	}

	@Override
	public boolean isReady4Calculate(Map<String, Object> gv) {
		return true;
	}

	@Override
	public Object createShowValue(Map<String, Object> row) {
		// A null row gives null; otherwise this returns the value stored under this column's name,
		// which is null when the row has no such key.
		return row == null ? null : row.get(getName());
	}

	@Override
	public void clearGroup() {
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey baseKey) {
		return null;
	}
}
