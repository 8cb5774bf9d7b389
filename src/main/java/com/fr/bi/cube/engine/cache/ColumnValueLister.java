/*
 * Lists the distinct values of a cube column that stay visible under a session's filter. Each
 * public method first checks package privilege and asks the session for a filter view of the
 * column's key, using the table's all-show index when the session returns null. It returns an
 * empty list when the view is all empty, and otherwise walks a value-to-rows map, keeping values
 * whose row index passes hasSameValue against the view. The string lookups stop at 100 values and
 * can match a case-insensitive keyword. For super-large groups they instead traverse the view's
 * rows into a sorted TreeSet. The tree lookup first narrows the view by ANDing it with the rows of
 * each parent value already chosen.
 */
package com.fr.bi.cube.engine.cache;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.report.detail.ConnectionRowGetter;
import com.fr.bi.cube.engine.report.detail.DetailExecutor;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ColumnValueLister {
    /**
     * Stops the row-traversal branches; the map-walking loops compare against the literal 100, so
     * the two limits must be changed together.
     */
    private static final int MAX_RESULT_SIZE = 100;

    /**
     * Unlike the string lookups, this has no keyword filter and no size cap: every date key whose
     * rows pass the check is returned, in the value map's own iteration order.
     */
    public static List<DateKey> getDateValues(BIDataColumn column, String text, BIDesignSessionIDInfo sessionID,
                                              int periodType) {
        if (!column.hasPackageAccessiblePrivilege(sessionID)) {throw new NoneAccessablePrivilegeException();}
        ColumnKey topColumnKey = column.createColumnKey();
        DateColumnKey index = new DateColumnKey(topColumnKey, 1, periodType);
        // A null result means the session applies no filter to this key, so every row the table
        // shows is used instead.
        GroupValueIndex topView = sessionID.createFilterGvi(index.createKey(), text);
        if (topView == null) {
            CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(index);
            topView = tableIndex.getAllShowIndex();
        }
        List retList = new ArrayList();
        if (topView.isAllEmpty()) {
            return retList;
        }
        // Iterates the date key's value map and keeps each key whose non-null row index passes
        // hasSameValue against the view.
        for (Map.Entry dateKeyGroupValueIndexEntry : (Set<Map.Entry>) index.createValueMap(index.createKey()).entrySet()) {
            GroupValueIndex gvi = (GroupValueIndex) dateKeyGroupValueIndexEntry.getValue();
            if (gvi != null && gvi.hasSameValue(topView)) {
                retList.add(dateKeyGroupValueIndexEntry.getKey());
            }
        }
        return retList;
    }

    /**
     * Null values never match, and a blank keyword matches every non-null value. Otherwise the
     * match is a case-insensitive substring test: "bei" is upper-cased once to "BEI", and
     * "Beijing" upper-cases to "BEIJING", where indexOf returns 0.
     */
    private static boolean matchesKeyword(String value, boolean isBlank, String upperTxt) {
        return value != null && (isBlank || value.toUpperCase().indexOf(upperTxt) > -1);
    }

    // order 0 lists values ascending, any other value descending
    public static List<String> getStringValues(BIDataColumn column, String text, BIDesignSessionIDInfo sessionID,
                                               final String txt, int order) {
        if (!column.hasPackageAccessiblePrivilege(sessionID)) {throw new NoneAccessablePrivilegeException();}
        ColumnKey topColumnKey = column.createColumnKey();
        GroupValueIndex topView = sessionID.createFilterGvi(topColumnKey.createKey(), text);
        if (topView == null) {
            CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(topColumnKey);
            topView = tableIndex.getAllShowIndex();
        }
        // Both keyword forms are computed once, outside the loops and the anonymous callback,
        // which is why they are final.
        final boolean isBlank = StringUtils.isBlank(txt);
        final String upperTxt = txt == null ? "" : txt.toUpperCase();
        List retList = new ArrayList();
        if (topView.isAllEmpty()) {
            return retList;
        }
        GroupValueIndex pView = topView;
        // True when every row is set, for example 500 set bits out of 500 rows. In that case any
        // value in the map is visible, so the per-value view check is skipped.
        boolean allShow = pView.get1PostionCount() == pView.getRowCount();
        if (allShow) {
            StringReadGroupMap map = (StringReadGroupMap) topColumnKey.createValueMapWithOutRelation();
            // previousEntrySet supplies the reverse iteration used for descending order.
            Iterator<Map.Entry<String, GroupValueIndex>> it = order == 0 ? map.entrySet().iterator() : map.previousEntrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GroupValueIndex> itEntry = it.next();
                String key = itEntry.getKey();
                if (matchesKeyword(key, isBlank, upperTxt)) {
                    retList.add(key);
                    if (retList.size() == 100) {
                        break;
                    }
                }
            }
        } else if (!topColumnKey.isSupperLargeGroup()) {
            StringReadGroupMap map = (StringReadGroupMap) topColumnKey.createValueMapWithOutRelation();
            Iterator<Map.Entry<String, GroupValueIndex>> it = order == 0 ? map.entrySet().iterator() : map.previousEntrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GroupValueIndex> itEntry = it.next();
                String key = itEntry.getKey();
                if (matchesKeyword(key, isBlank, upperTxt)){
                    GroupValueIndex gvi = itEntry.getValue();
                    if (gvi != null && gvi.hasSameValue(topView)) {
                        retList.add(key);
                        if (retList.size() == 100) {
                            break;
                        }
                    }
                }
            }
        } else {
            // very large groups: walk the filtered rows directly and collect matching values
            final Set sortedValues = new TreeSet(order == 0 ? BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC : BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC);
            final CubeTable table = CubeIndexManager.getInstance().getTableIndex(topColumnKey);
            final int columnIndex = topColumnKey.getColumnIndex(table);
            topView.BrokenableTraversal(new BrokenTraversalAction() {
                @Override
                public boolean actionPerformed(int row) {
                    // The column is read directly from the table at the filtered row number, so
                    // the view's rows and the table's rows must use the same numbering.
                    String value = ((String) table.getRow(columnIndex, row));
                    if (matchesKeyword(value, isBlank, upperTxt)) {
                        sortedValues.add(value);
                    }
                    // The size is checked after adding, and a repeated value does not grow the
                    // set, so duplicates never count toward the cap.
                    return sortedValues.size() == MAX_RESULT_SIZE;
                }
            });
            retList.addAll(sortedValues);
        }
        return retList;
    }

    // order 0 lists values ascending, any other value descending
    public static List<String> getStringTreeControlShowValues(BIDataColumn[] columns, String values[], String text, BIDesignSessionIDInfo sessionID, int order) {
        List<String> retList = new ArrayList<String>();
        // Too few columns for the given choices is reported on standard output and yields an empty
        // list rather than an exception.
        if (columns.length < values.length + 1) {
            System.out.println("getStringTreeControlShowValue参数不正确：" + columns.length + ":" + values.length);
            return retList;
        }
        ColumnKey[] columnKeys = new ColumnKey[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Every column must pass the privilege check; one failing column aborts the whole
            // lookup.
            columnKeys[i] = columns[i].createColumnKey();
            if (!columns[i].hasPackageAccessiblePrivilege(sessionID)) {
                throw new NoneAccessablePrivilegeException();
            }
        }
        ColumnKey topColumnKey = columnKeys[columnKeys.length - 1];
        ColumnKey showColumnKey = columnKeys[values.length];

        GroupValueIndex topView = sessionID.createFilterGvi(topColumnKey.createKey(), text);
        if (topView == null) {
            CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(topColumnKey);
            topView = tableIndex.getAllShowIndex();
        }
        GroupValueIndex targetShowView = topView;
        // narrow the view by each already selected parent value
        for (int i = 0; i < values.length; i++) {
            ColumnKey columnKey = columnKeys[i];
            // The map is built against the top column's key so that its row indexes line up with
            // topView's rows. The choice values[i] is looked up as a one-element array and its
            // single index is ANDed in.
            StringReadGroupMap index = (StringReadGroupMap) columnKey.createValueMap(topColumnKey.createKey());
            targetShowView = targetShowView.AND(index.get(new String[]{values[i]})[0]);
        }
        if (targetShowView.isAllEmpty()) {
            return retList;
        }
        boolean allShow = targetShowView.get1PostionCount() == targetShowView.getRowCount();
        if (allShow) {
            StringReadGroupMap map = (StringReadGroupMap) showColumnKey.createValueMap(topColumnKey.createKey());
            Iterator<Map.Entry<String, GroupValueIndex>> it = order == 0 ? map.entrySet().iterator() : map.previousEntrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GroupValueIndex> itEntry = it.next();
                String key = itEntry.getKey();
                GroupValueIndex gvi = itEntry.getValue();
                // Even with every row visible, a value is listed only if it has at least one set
                // row.
                if (key != null && gvi != null && gvi.get1PostionCount() > 0) {
                    retList.add(key);
                    if (retList.size() == 100) {
                        break;
                    }
                }
            }
            return retList;
        } else if (showColumnKey.isSupperLargeGroup()) {
            final Set sortedValues = new TreeSet(order == 0 ? BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC : BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC);
            final CubeTable table = CubeIndexManager.getInstance().getTableIndex(showColumnKey);
            // Rows of the view belong to the top column's table. The relation connection maps each
            // of them to the matching row of the show column's table before its value is read.
            DirectTableConnection con = DetailExecutor.creatDirectTableConnection(showColumnKey.getRelationList(topColumnKey.createKey()));
            final ConnectionRowGetter rowGetter = new ConnectionRowGetter(con);
            final int columnIndex = showColumnKey.getColumnIndex(table);
            targetShowView.BrokenableTraversal(new BrokenTraversalAction() {
                @Override
                public boolean actionPerformed(int row) {
                    int relRow = rowGetter.getConnectedRow(row);
                    String value = ((String) table.getRow(columnIndex, relRow));
                    if (value != null) {
                        sortedValues.add(value);
                    }
                    return sortedValues.size() == MAX_RESULT_SIZE;
                }
            });
            // Copies the set in its comparator order.
            Iterator it = sortedValues.iterator();
            while (it.hasNext()) {
                retList.add((String) it.next());
                if (retList.size() == 100) {
                    break;
                }
            }
        } else {
            StringReadGroupMap map = (StringReadGroupMap) showColumnKey.createValueMap(topColumnKey.createKey());
            Iterator<Map.Entry<String, GroupValueIndex>> it = order == 0 ? map.entrySet().iterator() : map.previousEntrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GroupValueIndex> itEntry = it.next();
                String key = itEntry.getKey();
                // Null keys are skipped in this branch, and values are kept only when their rows
                // pass hasSameValue against the narrowed view.
                if (key == null) {
                    continue;
                }
                GroupValueIndex gvi = itEntry.getValue();
                if (gvi != null && gvi.hasSameValue(targetShowView)) {
                    retList.add(key);
                    if (retList.size() == 100) {
                        break;
                    }
                }
            }
        }
        return retList;
    }

}
