// Stand-in for the host platform: turns (id, parent id) rows into a tree table, one row per node holding its path from the root, level by level.
package com.fr.data.impl;

import com.fr.data.AbstractDataModel;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.stable.Primitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecursionDataModel extends AbstractDataModel {

    private DataModel source;
    private int idColumn;
    private int parentColumn;
    private List<List<Object>> paths;
    private int depth;

    public RecursionDataModel(DataModel source, int idColumn, int parentColumn) {
        this.source = source;
        this.idColumn = idColumn;
        this.parentColumn = parentColumn;
    }

    /**
     * A node whose parent is empty or not an id of the table is a root; a cycle ends the path.
     */
    private void build() throws TableDataException {
        if (paths != null) {
            return;
        }
        Map<Object, Object> parents = new LinkedHashMap<Object, Object>();
        for (int r = 0; source.hasRow(r); r++) {
            Object id = source.getValueAt(r, idColumn);
            if (!isEmpty(id) && !parents.containsKey(id)) {
                parents.put(id, source.getValueAt(r, parentColumn));
            }
        }
        List<List<Object>> list = new ArrayList<List<Object>>();
        int max = 0;
        for (Object id : parents.keySet()) {
            List<Object> path = new ArrayList<Object>();
            Set<Object> seen = new HashSet<Object>();
            for (Object node = id; !isEmpty(node) && parents.containsKey(node) && seen.add(node); node = parents.get(node)) {
                path.add(0, node);
            }
            max = Math.max(max, path.size());
            list.add(path);
        }
        paths = list;
        depth = max;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value == Primitive.NULL || value.toString().length() == 0;
    }

    public int getColumnCount() throws TableDataException {
        build();
        return depth;
    }

    public String getColumnName(int col) throws TableDataException {
        return String.valueOf(col + 1);
    }

    public int getRowCount() throws TableDataException {
        build();
        return paths.size();
    }

    public Object getValueAt(int row, int col) throws TableDataException {
        build();
        List<Object> path = paths.get(row);
        return col < path.size() ? path.get(col) : null;
    }

    public void release() throws Exception {
        source.release();
    }
}
