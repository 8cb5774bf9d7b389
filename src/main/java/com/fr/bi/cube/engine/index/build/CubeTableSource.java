/*
 * Read side of a built cube table: callers fetch column metadata and row values by position, get
 * row indexes for column values, and aggregate a column over the rows a GroupValueIndex picks.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.filter.FormulaFilter;

import java.util.Map;

/**
 * What a built cube table answers about its data: values, indexes and aggregates of its columns.
 */
public interface CubeTableSource {

    long getRowCount();

    int getTableVersion();

    BIDataColumn[] getColumn();

    Object getRowValue(int columnIndex, int position);

    /**
     * Batch form of getRowValue, taking several positions of one column in a single call.
     */
    Object[] getRow(int columnIndex, int[] position);

    GroupValueIndex[] getIndices(BITableRelation[] relations, int columnIndex, Object[] values);

    GroupValueIndex getNumberNullIndex(BITableRelation[] relations, int columnIndex);

    GroupValueIndex getDateNullIndex(BITableRelation[] relations, int columnIndex);

    GroupValueIndex getFormulaFilterIndex(FormulaFilter formulaFilter);

    Map<String, GroupValueIndex> createGroupedMap(BITableRelation[] relations, int i, NumberGroup.GroupInfo[] infos, int targetGroup);

    /**
     * SUM, MAX, MIN and distinct count are each computed over the rows of gvi in the given column
     * and returned as double.
     */
    double getSUMValue(GroupValueIndex gvi, int columnIndex);

    double getMAXValue(GroupValueIndex gvi, int columnIndex);

    double getMINValue(GroupValueIndex gvi, int columnIndex);

    double getDistinctCountValue(GroupValueIndex gvi, int columnIndex);

    CubeCollectionGetter loadGroup(BITableRelation[] relations, int columnIndex);
}
