/*
 * Serves an ETL business table. The schema comes from the table's ETL operator, distinct values
 * come from the table's built cube index, and index writing is delegated to the operator. The
 * business table is either passed in or looked up by table name in BIDataSourceManager, and the
 * operator is resolved from it by the same name. Both fields stay null when no table is found, and
 * every other method expects them to be set.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.BIMD5BusiTable;
import com.fr.bi.aconfig.etloprator.BIETLOprator;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ETLDataSource extends BINoneSchemaAndLinkDataSource {
    private BIETLBusiTable busiTable;
    private BIETLOprator oprator;

    protected ETLDataSource(String schema, String tableName) {
        super("__FR_BI_ETL__", schema, tableName);
        setTableInPack();
    }

    /**
     * The given table must be a BIETLBusiTable or the cast fails; a null table leaves both fields
     * null.
     */
    protected ETLDataSource(String schema, BIAbstractBusiTable busiTable, String tableName) {
        super("__FR_BI_ETL__", schema, tableName);
        this.busiTable = (BIETLBusiTable) busiTable;
        if (this.busiTable != null) {
            oprator = this.busiTable.getETLOprator(table.getTableName());
        }
    }

    private void setTableInPack() {
        BIMD5BusiTable tmp = BIDataSourceManager.getInstance().getMD5TableByMD5NameOrChildName(table.getTableName());
        if (tmp != null) {
            busiTable = (BIETLBusiTable) tmp;
        }
        if (busiTable != null) {
            oprator = busiTable.getETLOprator(table.getTableName());
        }
    }

    @Override
    public BITable getBaseBITable() {
        return oprator.createBITable(busiTable);
    }

    /**
     * Scans every row of the column in the cube index and deduplicates the values with a HashSet.
     * The result therefore follows hash iteration order, not row order, and holds at most one
     * null.
     */
    @Override
    public JSONArray getDistinctValues(BIDataColumn column) {
        CubeTable cube = busiTable.getTableIndex();
        JSONArray ja = new JSONArray();
        Set s = new HashSet();
        int columnIndex = cube.getColumnIndex(column.getFieldName());
        for (int i = 0; i < cube.getRowCount(); i++) {
            s.add(cube.getRowValue(columnIndex, i));
        }
        Iterator iterator = s.iterator();
        while(iterator.hasNext()){
            ja.put(iterator.next());
        }
        return ja;
    }

    @Override
    public long writeSimpleIndex(NIOWriter[] writers, long indexBeginTime, BIDataColumn[] columns, int group) {
        // sqlTime is stamped here even though no SQL runs, so timings stay comparable with the
        // database sources.
        sqlTime = System.currentTimeMillis();
        return oprator.writeSimpleIndex(writers, indexBeginTime, columns, group, busiTable);
    }

    @Override
    protected boolean isCluster() {
        return false;
    }
}
