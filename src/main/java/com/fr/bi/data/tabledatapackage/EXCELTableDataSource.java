/*
 * Serves a table backed by an Excel business table. Each call opens a fresh data model from the
 * business table and releases it in a finally block. getBaseBITable turns the model's column names
 * and types into a BITable with width 255. writeSimpleIndex copies every cell into the writer of
 * its column, converting the cell to the column's type. Errors are logged or printed rather than
 * thrown, so callers get a partial schema or a row count of 0.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIExcelBusiTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BIExcelDataModel;
import com.fr.bi.data.db.BITable;
import com.fr.general.DateUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

/**
 * Excel数据配置类.
 *
 */
public class EXCELTableDataSource extends BINoneSchemaAndLinkDataSource {
    private BIExcelBusiTable busiTable;

    /**
     * The business table is looked up by table name and cast to BIExcelBusiTable; the lookup
     * result must be an Excel table.
     */
    protected EXCELTableDataSource(String tableName, String schema) {
        super("__FR_BI_EXCEL__", tableName, schema);
        busiTable =(BIExcelBusiTable)BIDataSourceManager.getInstance().getMD5TableByMD5NameOrChildName(tableName);
    }

    public EXCELTableDataSource(String schema, BIAbstractBusiTable busiTable, String tableName) {
        super("__FR_BI_EXCEL__", schema, tableName);
        this.busiTable = (BIExcelBusiTable)busiTable;
    }

    @Override
    protected boolean isCluster() {
        return false;
    }

    @Override
    public BITable getBaseBITable() {
        BITable biTable = new BITable(null, table.getTableName(), null);
        BIExcelDataModel dm = null;
        try {
            dm = busiTable.createExcelTableData().createDataModel();
            int columnCount = dm.getColumnCount();
            JSONObject jo = new JSONObject();
            jo.put("tableName", table.getTableName());
            for (int i = 0; i < columnCount; i++) {
                biTable.addColumn(new BIColumn(dm.getColumnName(i), dm.getColumnType(i), 255));
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            try {
                if(dm != null){
                    dm.release();
                }
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return biTable;
    }

    /**
     * Distinct values are not provided for Excel tables; callers receive null.
     */
    @Override
    public JSONArray getDistinctValues(BIDataColumn column) {
        return null;
    }

    @Override
    public long writeSimpleIndex(NIOWriter[] writers, long indexBeginTime, BIDataColumn[] columns, int group) {
        DataModel dm = null;
        try {
            dm = busiTable.createExcelTableData().createDataModel();
            /*读取数据*/
            for (int index = 0; index < dm.getRowCount(); index++) {
                // Columns are driven by writers.length, not group, so writers, columns and the
                // model's columns must line up index by index.
                for (int i = 0; i < writers.length; i++) {
                    Object o = dm.getValueAt(index, i);
                    // Columns of type 1 store the cell's string form; null stays null.
                    if (columns[i].getType() == 1) {
                        writers[i].add(index, o == null ? null : o.toString());
                    } else if (columns[i].getType() == 0) {
                        if (o instanceof Double || o == null) {
                            writers[i].add(index, o);
                        } else if (o instanceof Date) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(((Date) o).getTime());
                            int longTime = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                            Double d = new Double(longTime);
                            writers[i].add(index, d);
                        } else {
                            // Other values are parsed from their string form, and text that does
                            // not parse stores 0.0.
                            Double d = new Double(0);
                            try {
                                d = new Double(o.toString());
                            } catch (Exception e) {

                            }
                            writers[i].add(index, d);
                        }
                    } else {
                        // Any other column type keeps Date cells as they are and parses text cells
                        // with DateUtils.string2Date.
                        if (o instanceof Date || o == null) {
                            writers[i].add(index, o);
                        } else {
                            writers[i].add(index, DateUtils.string2Date(o.toString(), true));
                        }
                    }
                }
            }
            // The row count is taken from the model again, so it equals the number of rows
            // written.
            return dm.getRowCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if(dm != null){
                    dm.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
