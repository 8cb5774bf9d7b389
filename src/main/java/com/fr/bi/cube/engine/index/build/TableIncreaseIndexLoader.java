/*
 * Loads incremental index state from an IncreaseResult built by the table's ETL operator.
 * executeIncrementQueries must run before loadIndexState, because it fills increaseInfo, which
 * loadIndexState then reads.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.utils.BIBaseUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TableIncreaseIndexLoader extends IncrementalIndexTable {

    private IncreaseResult increaseInfo;

    public TableIncreaseIndexLoader(String tableName, String fieldName, String md5TableName, String md5FieldName,
                                    String version, int rowCount) {
        super(tableName, fieldName, md5TableName, md5FieldName, version, rowCount);
    }

    @Override
    protected void executeIncrementQueries() {
        // Looks up the ETL table by the name in tabledataKey, asks its operator for the increase
        // since lastIncrease, and records the result in currentIncrease under the same key.
        BIETLBusiTable etlTable = (BIETLBusiTable) BIDataSourceManager.getInstance().getMD5TableByMD5NameOrChildName(tabledataKey.getTableName());
        increaseInfo = etlTable.getETLOprator(tabledataKey.getTableName()).createIncreaseInfo(lastIncrease, etlTable);
        currentIncrease.put(tabledataKey, increaseInfo);
    }

    @Override
    protected void loadIndexState(File index) {
        sortedRows = increaseInfo.getKeyedEntries();
        insertedRows = increaseInfo.getEntries();
        HashSet<Integer> deletedArray = increaseInfo.getRowIndexes();
        // Sized for keyed and inserted rows together; this loop fills only the first
        // sortedRows.size() slots, in ascending position order, and marks each one removed.
        rowPositions = new int[sortedRows.size() + insertedRows.size()];
        int i = 0;
        for (int pos : (Set<Integer>) sortedRows.keySet()) {
            this.rowPositions[i] = pos;
            removedRowSet.add(pos);
            i++;
        }
        // Deleted positions and positions read from the index file (one integer per line) are
        // merged here; the TreeSet drops duplicates and sorts them, and each is also marked
        // removed.
        TreeSet<Integer> newReuseRows = new TreeSet<Integer>(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
        List<String> reuseableIndexStr = BIBaseUtils.readFileByLines(index);
        for (int pos : deletedArray) {
            newReuseRows.add(pos);
            removedRowSet.add(pos);
        }
        for (i = 0; i < reuseableIndexStr.size(); i++) {
            int pos = Integer.parseInt(reuseableIndexStr.get(i));
            newReuseRows.add(pos);
            removedRowSet.add(pos);
        }
        // For deleted rows {5, 2} and file lines "2", "9", reusableRowPositions becomes [2, 5, 9].
        this.reusableRowPositions = new int[newReuseRows.size()];
        i = 0;
        for (int row : newReuseRows) {
            this.reusableRowPositions[i++] = row;
        }
    }


}
