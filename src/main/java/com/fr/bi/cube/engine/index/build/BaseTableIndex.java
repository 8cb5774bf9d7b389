/*
 * Base for a cube table's index: it holds the column definitions, row count, per-column group
 * counts, table version and key. Subclasses fill these in through the protected setters while
 * loadValus runs their four load hooks. Readers then look up columns by name and counts by
 * position. Several CubeTable queries get fixed defaults here (no null index, no distinct columns,
 * -1 dates, no row index), and the three link-building methods do nothing, so subclasses override
 * the ones they support.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;

import java.io.File;
import java.util.Date;

public abstract class BaseTableIndex implements CubeTable {
    private static final long serialVersionUID = -5562009811416224516L;
    private BIDataColumn[] columns;
    /**
     * -1 marks a row count that has not been loaded yet; getRowCount returns it as is until
     * setRowCount runs.
     */
    private long rowCount = -1;
    private int tableVersion = 0;
    protected int[] groupCount;
    protected GroupValueIndex allShowIndex;
    private BITableKey tableKey;
    protected IntList removedList;
    protected Date lastTime;

    public BaseTableIndex(String packName, String schema, String tableName, String dbLink) {
        tableKey = new BITableKey(packName, schema, tableName, dbLink);
    }

    public BaseTableIndex(String packName, String schema, String tableName, String showName, String dbLink) {
        tableKey = new BITableKey(packName, schema, tableName, showName, dbLink);
    }

    /**
     * Runs the four load hooks in a fixed order: main data, row count, table version, then group
     * counts.
     */
    protected void loadValus() {
        this.loadMain();
        this.loadCount();
        this.loadVersion_table();
        this.loadGroupCount();
    }

    protected abstract void loadGroupCount();

    protected abstract void loadCount();

    protected abstract void loadVersion_table();

    protected abstract void loadMain();

    /**
     * 获取行数
     * @return 总行数
     */
    @Override
    public long getRowCount() {
        return this.rowCount;
    }

    protected void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 获得实际组的个数
     */
    @Override
    public int getGroupCount(int columnIndex) {
        // There is no check here: groupCount must have been set and columnIndex must lie within
        // it, or the array access throws.
        return this.groupCount[columnIndex];
    }

    protected void setGroupCount(int[] groupCount) {
        this.groupCount = groupCount;
    }

    @Override
    public BITableKey getTableKey() {
        return tableKey;
    }

    @Override
    public GroupValueIndex getNullIndex(BITableRelation[] relations, int columnIndex) {
        return null;
    }

    @Override
    public int getTableVersion() {
        return this.tableVersion;
    }

    protected void setTableVersion(int tableVersion) {
        this.tableVersion = tableVersion;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Unlike getColumn, this reads columns directly, so setColumn must first have supplied a
        // non-null array.
        int columnSize = columns.length;
        int index = -1;
        // Linear, case-insensitive scan in which the first match wins; for columns named id and
        // Name, asking for "NAME" returns 1, and an unknown name returns -1.
        for (int i = 0; i < columnSize; i++) {
            if (columns[i].getFieldName().equalsIgnoreCase(columnName)){
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public boolean contains(String columnName) {
        return getColumnIndex(columnName) > -1;
    }

    @Override
    public BIDataColumn[] getColumn() {
        // Returns an empty array instead of null when no columns were set, so callers can loop
        // over the result without a null check.
        return columns != null ? columns : new BIDataColumn[0];
    }

    protected void setColumn(BIDataColumn[] columns) {
        this.columns = columns;
    }

    @Override
    public GroupValueIndex getAllShowIndex() {
        return allShowIndex;
    }

    @Override
    public IntList getRemovedList() {
        return removedList;
    }

    @Override
    public Date getLastSQLDate() {
        return lastTime;
    }

    @Override
    public boolean isDistinctColumn(BITableField field) {
        return false;
    }

    @Override
    public long getMaxDate(ColumnKey ck) {
        return -1;
    }

    @Override
    public long getMinDate(ColumnKey ck) {
        return -1;
    }

    @Override
    public GroupValueIndexReader ensureRowIndex(BITableRelation[] relations) {
        return null;
    }

    @Override
    public void createInUseLinkedIndexMap(TableIndexProvider tableIndexProvider, ColumnFieldKey fieldKey, File file, long timeStamp) {

    }

    /**
     * CubeGenerateTask calls this on the table its provider returns; this base version builds
     * nothing.
     */
    @Override
    public void createRowLinkedIndexMap(ColumnFieldKey fieldKey, File file, DirectTableConnection tableToCurrentLink, int version) {

    }

    @Override
    public void createIDLinkedIndexMap(ColumnFieldKey fieldKey, File file, int version, TableIndexProvider tableIndexProvider) {

    }
}
