/*
 * Declares the operations a cube table offers: row and cell reads by column index and row
 * position, row-set bitmaps (GroupValueIndex) for value lookups, null values, number groups, date
 * ranges and formula filters, aggregates over such bitmaps, table metadata, and building linked
 * index maps between tables. CompositeCubeTable implements it by forwarding most calls to the
 * sub-table that owns each column.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.date.DateRange;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.filter.FormulaFilter;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Being Serializable and NeedRelease, an implementation can be written out and must free its
 * resources through release, which CompositeCubeTable passes on to its sub-tables.
 */
public interface CubeTable extends CubeTableSource, Serializable, NeedRelease {

    long getRowCount();

    int getTableVersion();

    /**
     * Here and in the methods below, columnIndex is a position in the array returned by getColumn.
     */
    int getGroupCount(int columnIndex);

    /**
     * In CompositeCubeTable the match ignores case and -1 means no column; contains relies on that
     * negative result.
     */
    int getColumnIndex(String fieldName);

    Object getRow(int columnIndex, int position);

    /**
     * CompositeCubeTable reads this value to bind formula variables, and treats null as an unset
     * variable.
     */
    Object getRowValue(int columnIndex, int position);

    Object[] getRow(int columnIndex, int[] position);

    boolean contains(String columnName);

    GroupValueIndex[] getIndices(BITableRelation[] relations, int columnIndex, Object[] values);

    GroupValueIndex[] getIndices(int columnIndex, Object[] values);

    /**
     * The GroupValueIndex selects which rows are aggregated for the given column.
     */
    double getMAXValue(GroupValueIndex gvi, int columnIndex);

    double getMINValue(GroupValueIndex gvi, int columnIndex);

    double getSUMValue(GroupValueIndex gvi, int columnIndex);

    double getDistinctCountValue(GroupValueIndex gvi, int columnIndex);

    CubeCollectionGetter loadGroup(BITableRelation[] relations, int columnIndex);

    CubeCollectionGetter loadGroup(ColumnKey columnKey, BITableRelation[] tableRelationPath);

    BIDataColumn[] getColumn();

    GroupValueIndex createGroupedIndex(BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo groupInfo);

    GroupValueIndex getNumberNullIndex(BITableRelation[] relations, int columnIndex);

    GroupValueIndex getDateNullIndex(BITableRelation[] relations, int columnIndex);

    GroupValueIndex getNullIndex(BITableRelation[] relations, int columnIndex);


    Map<String, GroupValueIndex> createGroupedMap(BITableRelation[] relations, final int i, final NumberGroup.GroupInfo[] infos, final int targetGroup);

    /**
     * CompositeCubeTable keeps up to 16 results keyed by the filter and evaluates the formula row
     * by row on a miss.
     */
    GroupValueIndex getFormulaFilterIndex(FormulaFilter formulaFilter);

    GroupValueIndex getDateRangeFilterIndex(ColumnKey columnKey, BITableRelation[] relations, DateRange dateObj);

    BITableKey getTableKey();

    /**
     * CompositeCubeTable answers this, getRemovedList and getLastSQLDate from the table owning its
     * first column.
     */
    GroupValueIndex getAllShowIndex();

    IntList getRemovedList();

    // 取出最新加载的数据的日期
    Date getLastSQLDate();

    /**
     * CompositeCubeTable resolves the key to a column and asks the owning sub-table with a key
     * built from the local index.
     */
    double getMaxValue(ColumnKey columnKey);

    double getMinValue(ColumnKey columnKey);

    boolean isDistinctColumn(BITableField biTableField);

    long getMaxDate(ColumnKey columnKey);

    long getMinDate(ColumnKey columnKey);

    /**
     * CompositeCubeTable looks up the first relation's primary-key field to choose the table that
     * answers.
     */
    GroupValueIndexReader ensureRowIndex(BITableRelation[] relations);

    /**
     * CompositeCubeTable uses the field name in columnFieldKey to pick the table that builds the
     * map, as do the other two create methods.
     */
    void createInUseLinkedIndexMap(TableIndexProvider provider, ColumnFieldKey columnFieldKey, File file, long columnSize);

    void createRowLinkedIndexMap(ColumnFieldKey columnFieldKey, File file, DirectTableConnection tc, int targetGroup);

    void createIDLinkedIndexMap(ColumnFieldKey columnKey, File file, int p, TableIndexProvider linkCubeManager);
}
