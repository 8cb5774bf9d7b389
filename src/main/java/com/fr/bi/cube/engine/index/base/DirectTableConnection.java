package com.fr.bi.cube.engine.index.base;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.TraversalAction;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.store.ColumnIndexKey;
import com.fr.bi.data.BITableField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 表之间的直接连接: one hop of a chain of relations. A row of the start table leads to the rows of
 * the end table whose end column holds the row's start column value; the next hop starts from
 * those rows.
 */
public class DirectTableConnection {

    private BITableField startField;
    private int startCol;
    private CubeTable startTable;
    private BITableField endField;
    private int endCol;
    private CubeTable endTable;
    private DirectTableConnection next;
    private DirectTableConnection last;
    private CubeCollectionGetter endGetter;

    public DirectTableConnection(BITableField startField, int startCol, CubeTable startTable, BITableField endField, int endCol, CubeTable endTable) {
        this(startField, startCol, endField, endCol);
        this.startTable = startTable;
        this.endTable = endTable;
    }

    /**
     * The tables are looked up in the cube when first needed.
     */
    public DirectTableConnection(BITableField startField, int startCol, BITableField endField, int endCol) {
        this.startField = startField;
        this.startCol = startCol;
        this.endField = endField;
        this.endCol = endCol;
    }

    public void setNext(DirectTableConnection next) {
        this.next = next;
        if (next != null) {
            next.last = this;
        }
    }

    public DirectTableConnection getLast() {
        return last;
    }

    private CubeTable getStartTable() {
        if (startTable == null) {
            startTable = CubeIndexManager.getInstance().getTableIndex(startField);
        }
        return startTable;
    }

    private CubeTable getEndTable() {
        if (endTable == null) {
            endTable = CubeIndexManager.getInstance().getTableIndex(endField);
        }
        return endTable;
    }

    private DirectTableConnection getFinal() {
        DirectTableConnection c = this;
        while (c.next != null) {
            c = c.next;
        }
        return c;
    }

    /**
     * Value groups of the end column of the chain.
     */
    public CubeCollectionGetter getEndIDCubeColllectionGetter() {
        DirectTableConnection end = getFinal();
        if (end.endGetter == null) {
            end.endGetter = end.getEndTable().loadGroup(new ColumnIndexKey(end.endCol), new BITableRelation[0]);
        }
        return end.endGetter;
    }

    public long getFinalRowLength() {
        return getFinal().getEndTable().getRowCount();
    }

    /**
     * First row of the chain's end table the row leads to, -1 for none.
     */
    public int getParentTableValue(int row) {
        Object value = getStartTable().getRow(startCol, row);
        if (value == null) {
            return -1;
        }
        GroupValueIndex gvi = getEndTable().getIndices(endCol, new Object[]{value})[0];
        int endRow = firstRow(gvi);
        if (endRow == -1 || next == null) {
            return endRow;
        }
        return next.getParentTableValue(endRow);
    }

    private static int firstRow(GroupValueIndex gvi) {
        final int[] first = {-1};
        if (gvi != null) {
            gvi.BrokenableTraversal(new BrokenTraversalAction() {
                @Override
                public boolean actionPerformed(int row) {
                    first[0] = row;
                    return true;
                }
            });
        }
        return first[0];
    }

    /**
     * Values at column of the chain's end table, for the rows the given rows lead to.
     */
    public Object[] getParentTableValues(GroupValueIndex gvi, int column) {
        GroupValueIndex endRows = follow(gvi);
        DirectTableConnection end = getFinal();
        return getValueFromGvi(end.getEndTable(), new GroupValueIndex[]{endRows}, column);
    }

    /**
     * Values at parentColumn of the chain's end table, for the start rows whose currentColumn holds
     * value.
     */
    public Object[] getParentTableValues(Object value, int currentColumn, int parentColumn) {
        GroupValueIndex gvi = getStartTable().getIndices(currentColumn, new Object[]{value})[0];
        return getParentTableValues(gvi, parentColumn);
    }

    /**
     * End rows of the whole chain reached from start rows.
     */
    private GroupValueIndex follow(GroupValueIndex gvi) {
        if (gvi == null) {
            return null;
        }
        Object[] values = distinct(getValueFromGvi(getStartTable(), new GroupValueIndex[]{gvi}, startCol));
        GroupValueIndex endRows = null;
        for (GroupValueIndex index : getEndTable().getIndices(endCol, values)) {
            if (index != null) {
                endRows = endRows == null ? index : endRows.OR(index);
            }
        }
        return next == null ? endRows : next.follow(endRows);
    }

    private static Object[] distinct(Object[] values) {
        Set<Object> set = new LinkedHashSet<Object>();
        Collections.addAll(set, values);
        set.remove(null);
        return set.toArray();
    }

    /**
     * Values at column of every row of every index.
     */
    public static Object[] getValueFromGvi(final CubeTable table, GroupValueIndex[] gvis, final int column) {
        final List<Object> values = new ArrayList<Object>();
        for (GroupValueIndex gvi : gvis) {
            if (gvi == null) {
                continue;
            }
            gvi.Traversal(new TraversalAction() {
                @Override
                public void actionPerformed(int[] rows) {
                    if (rows.length > 0) {
                        Collections.addAll(values, table.getRow(column, rows));
                    }
                }
            });
        }
        return values.toArray();
    }

    /**
     * Drops the tables and groups held by the whole chain.
     */
    public void release() {
        for (DirectTableConnection c = this; c != null; c = c.next) {
            c.startTable = null;
            c.endTable = null;
            c.endGetter = null;
        }
    }
}
