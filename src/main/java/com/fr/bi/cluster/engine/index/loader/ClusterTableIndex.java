/*
 * Implements the base table index by forwarding reads of rows, group values, indices, aggregates,
 * filters and grouped maps to the slave at slavePath through BIClusterUtils. The isGenerating flag
 * chosen at construction travels with the row, group, count, version and column requests and into
 * the group maps it hands out. The aggregate, null-index, formula-filter and grouped-map requests
 * carry no such flag. String and number columns get group maps that fetch lazily; columns of other
 * types are loaded in one request.
 */
package com.fr.bi.cluster.engine.index.loader;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.collection.ClusterNumberReadGroupMap;
import com.fr.bi.cluster.engine.index.collection.ClusterStringReadGroupMap;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.BaseTableIndex;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.report.data.filter.value.date.DateRange;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.filter.FormulaFilter;

import java.util.Map;

/**
 * Table index whose data lives on a slave at slavePath, with every read made as a remote call.
 * Failures of the aggregates are thrown; other failures come back as null, 0 or an unchanged count,
 * so callers cannot tell such an error from an empty result.
 */
public class ClusterTableIndex extends BaseTableIndex {

    /**
     * Location of the slave that holds this table, sent with every remote request.
     */
    private String slavePath;

    /**
     * False when built through the six-argument constructor.
     */
    private boolean isGenerating;

    private static final long serialVersionUID = -1434181766582980952L;

    public ClusterTableIndex(String slavePath, String id, String schemaName, String tableName, String showName, String tbLink) {
        this(false, slavePath, id, schemaName, tableName, showName, tbLink);
    }

    public ClusterTableIndex(boolean isGenerating, String slavePath, String id, String schemaName, String tableName, String showName, String tbLink) {
        super(id, schemaName, tableName, showName, tbLink);
        this.isGenerating = isGenerating;
        this.slavePath = slavePath;
        // Both fields are set before loadValus runs, so any load hook it triggers already sees the
        // slave path and mode.
        loadValus();
    }

    @Override
    public Object[] getRow(int column, int[] rows) {
        try {
            return BIClusterUtils.getRowsFromSlave(isGenerating, slavePath, this.getTableKey(), column, rows);
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
            return null;
        }
    }

    @Override
    public Object getRow(int col, int row) {
        try {
            // Reuses the batched request with a one-row array and takes its only element; a failed
            // request gives null.
            return BIClusterUtils.getRowsFromSlave(isGenerating, slavePath, this.getTableKey(), col, new int[]{row})[0];
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
            return null;
        }
    }

    @Override
    public Object getRowValue(int group, int column) {
        try {
            return BIClusterUtils.getRowValueFromSlave(isGenerating, slavePath, this.getTableKey(), group, column);
        } catch (Exception e) {
            // Unlike the row reads, a failure here is not logged.
            return null;
        }

    }

    @Override
    public boolean contains(String key) {
        // A column index of 0 or more counts as present; -1 means absent.
        return getColumnIndex(key) > -1;
    }

    @Override
    public GroupValueIndex[] getIndices(BITableRelation[] relationList, int columnIndex, Object[] keyValue) {
        try {
            return BIClusterUtils.getIndicesfromSlave(isGenerating, slavePath, this.getTableKey(), relationList, columnIndex, keyValue);
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
            return null;
        }
    }

    @Override
    public GroupValueIndex[] getIndices(int columnIndex, Object[] keyValue) {
        // Delegates with an empty relation array, so a failure is logged and gives null as in the
        // other overload.
        return getIndices(new BITableRelation[0], columnIndex, keyValue);
    }

    /**
     * The trailing byte selects the aggregate: 0 sum, 1 max, 2 min, 3 distinct count. All four
     * throw on failure, so a failure never reads as a real zero.
     */
    @Override
    public double getMAXValue(GroupValueIndex gvi, int column) {
        try {
            return BIClusterUtils.getValueFromSlave(slavePath, this.getTableKey(), gvi, column, (byte) 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public double getMINValue(GroupValueIndex gvi, int column) {
        try {
            return BIClusterUtils.getValueFromSlave(slavePath, this.getTableKey(), gvi, column, (byte) 2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public double getSUMValue(GroupValueIndex gvi, int column) {
        try {
            return BIClusterUtils.getValueFromSlave(slavePath, this.getTableKey(), gvi, column, (byte) 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public double getDistinctCountValue(GroupValueIndex gvi, int column) {
        try {
            return BIClusterUtils.getValueFromSlave(slavePath, this.getTableKey(), gvi, column, (byte) 3);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CubeCollectionGetter loadGroup(ColumnKey columnKey, BITableRelation[] relationList) {
        // Resolves the column key to its position in this table, then uses the position-based
        // overload.
        return loadGroup(relationList, columnKey.getColumnIndex(this));
    }

    @Override
    public CubeIndexGetter loadGroup(BITableRelation[] relationList, int column) {
        // column type 1: string, 0: number
        if (getColumn()[column].getType() == 1) {
            return new ClusterStringReadGroupMap(isGenerating, this.getTableKey(), relationList, column);
        } else if (getColumn()[column].getType() == 0) {
            return new ClusterNumberReadGroupMap(isGenerating, this.getTableKey(), relationList, column);
        }
        // Columns of any type other than 0 or 1 are fetched whole in one remote call and cast. A
        // failure is logged and gives null.
        try {
            return (CubeIndexGetter) BIClusterUtils.loadGroupFromSlave(isGenerating, slavePath, this.getTableKey(), relationList, column);
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
            return null;
        }
    }

    @Override
    public GroupValueIndex createGroupedIndex(
            BITableRelation[] relationList, int column,
            NumberGroup.GroupInfo g) {

        try {
            // Builds a map for just this group with a section count of 0 and looks it up by name.
            // If the request fails, createGroupedMap returns null, the get on it throws, and the
            // catch turns that into null too.
            return createGroupedMap(relationList, column, new NumberGroup.GroupInfo[]{g}, 0).get(g.getName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public GroupValueIndex getNumberNullIndex(BITableRelation[] relationList, int curColumn) {
        try {
            // Sent without the isGenerating flag; any failure returns null without logging.
            return BIClusterUtils.createNumerNullIndex(slavePath, this.getTableKey(), relationList, curColumn);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public GroupValueIndex getDateNullIndex(BITableRelation[] relationList, int curColumn) {
        try {
            return BIClusterUtils.createDateNullIndex(slavePath, this.getTableKey(), relationList, curColumn);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public GroupValueIndex getFormulaFilterIndex(FormulaFilter formulaFilter) {
        // Sent without the isGenerating flag; a failure returns null unlogged.
        try {
            return BIClusterUtils.getFormulaFilterIndex(slavePath, this.getTableKey(), formulaFilter);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public GroupValueIndex getDateRangeFilterIndex(ColumnKey columnKey, BITableRelation[] relationList, DateRange dateRange) {
        return null;
    }

    @Override
    public Map<String, GroupValueIndex> createGroupedMap(
            BITableRelation[] relationList, int column,
            NumberGroup.GroupInfo[] gs,
            int sectionNum) {

        try {
            // Sent without the isGenerating flag; a failure returns null unlogged.
            return BIClusterUtils.createGroupedMap(slavePath, this.getTableKey(), relationList, column, gs, sectionNum);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void loadGroupCount() {
        try {
            // A failure is swallowed without logging, and setGroupCount is not called.
            setGroupCount(BIClusterUtils.getGroupCountFromSlave(isGenerating, slavePath, this.getTableKey()));
        } catch (Exception e) {
        }
    }

    @Override
    protected void loadCount() {
        // Starting at 0 means a failed request still sets a row count of 0 and builds the show
        // index for size 0.
        Long size = 0L;
        try {
            size = BIClusterUtils.getRowCountFromSlave(isGenerating, slavePath, this.getTableKey());
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
        }
        this.setRowCount(size);
        // every row shows: rows are removed only by an incremental update, which the slave does not make
        allShowIndex = LargeGroupValueIndex.createAllShowIndex(size);
    }

    @Override
    public void release() {
    }

    @Override
    protected void loadVersion_table() {
        try {
            // On failure setTableVersion is never called, and the message is logged at info level.
            this.setTableVersion(BIClusterUtils.getTableVersionFromSalve(isGenerating, slavePath, this.getTableKey()));
        } catch (Exception e) {
            FRContext.getLogger().info(e.getMessage());
        }
    }

    @Override
    protected void loadMain() {
        // Not wrapped in a try block, so any exception from fetching the columns reaches the
        // caller.
        setColumn(BIClusterUtils.getTableDataColumns(isGenerating, slavePath, this.getTableKey()));
    }

    @Override
    public double getMaxValue(ColumnKey columnKey) {
        return 0;
    }

    @Override
    public double getMinValue(ColumnKey columnKey) {
        return 0;
    }

}
