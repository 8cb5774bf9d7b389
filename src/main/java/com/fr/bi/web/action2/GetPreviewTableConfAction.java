/*
 * Answers "get_preview_table_conf" with up to previewRowLimit rows of a table given as JSON in the
 * "table" parameter. Every table key of the parsed business table is first checked against the
 * cube. If all keys pass, rows come from the cube index; otherwise they come straight from the
 * database through the connection named in the JSON. Both paths reply in the same shape: a
 * "field_names" array and a "data" array of rows.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPreviewTableConfAction extends AbstractCMDAction {
    /**
     * Row cap shared by both preview paths: the cube row builder receives it directly, and the
     * database path uses it for the top-N SQL, for embedding and for the row loop.
     */
    private static int previewRowLimit = 200;

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String allFieldNames = WebUtils.getHTTPRequestParameter(req, "allFieldNames");
        String table = WebUtils.getHTTPRequestParameter(req, "table");
        JSONObject jo = new JSONObject(table);
		BIAbstractBusiTable bibt = BIAbstractBusiTable.createByJSONObject(jo, null);
        // Starts true, so a table with no keys is previewed from the cube; a single key failing
        // checkVersion switches the whole preview to the database and ends the loop.
        boolean usingCube = true;
        Set<BITableKey> keySet = bibt.createTableKeys();
        for (BITableKey key : keySet) {
            String cubeTablePath = CubeEngineUtils.getCubeTablePath(key.getDbName(), key.getSchema(), key.getTableName(), key.getDBLink());
            if (!CubeManager.getCubeManager().checkVersion(false, cubeTablePath, key.getDbName(), key.getSchema(), key.getTableName(), key.getDBLink(), BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack())) {
                usingCube = false;
                break;
            }
        }

        JSONObject result = new JSONObject();
        if (usingCube) {
            result = createCubePreview(allFieldNames, bibt.getTableIndex());
        } else {
            result = createDatabasePreview(jo.getString("connection_name"), jo.getString("table_name"), jo.getString("schemaName"), jo.getString("dbLink"));
        }
        WebUtils.printAsJSON(res, result);
    }

    private JSONObject createCubePreview(String allFieldNames, CubeTable t) throws Exception {
        JSONArray jArray = new JSONArray();
        // With no "allFieldNames" parameter, every column of the cube table is previewed in column
        // order; otherwise the parameter is read as a JSON array of field names and used as given.
        if (StringUtils.isEmpty(allFieldNames)) {
            int len = t.getColumn().length;
            for (int i = 0; i < len; i++) {
                jArray.put(t.getColumn()[i].getFieldName());
            }
        } else {
            jArray = new JSONArray(allFieldNames);
        }
        JSONArray da = CubeEngineUtils.buildRowJsonArray(jArray, t, previewRowLimit, null);
        return new JSONObject().put("field_names", jArray).put("data", da);
    }


    private JSONObject createDatabasePreview(String connectionName, String table_name, String schemaName, String dbLink) throws Exception {
        DBTableData dt = new DBTableData();
        // A connection name equal to this literal means table_name names table data registered in
        // DatasourceManager, so no SQL is built.
        if(ComparatorUtils.equals(connectionName, "服务器数据集")){
            dt = (DBTableData) DatasourceManager.getInstance().getTableData(table_name);
        } else if (!ComparatorUtils.equals(connectionName, "__FR_BI_MINING__") && !ComparatorUtils.equals(connectionName, "__FR_BI_EXCEL__")) {
            Connection cc = DatasourceManager.getInstance().getConnection(connectionName);
            java.sql.Connection sqlConn = cc.createConnection();
            Dialect dialect;
            // The live connection is opened only so DialectFactory can pick the vendor dialect.
            // The finally closes it even if that step throws, and the preview query later runs
            // through cc, not through this connection.
            try {
                dialect = DialectFactory.generateDialect(sqlConn);
            } finally {
                sqlConn.close();
            }
            Table tt = new Table(schemaName, table_name);
            // The dialect turns the schema-qualified Table into vendor-specific SQL that fetches
            // at most previewRowLimit rows.
            String query = dialect.getTopNRowSql(previewRowLimit, tt);
            dt = new DBTableData(cc, query);
        }
        EmbeddedTableData data = EmbeddedTableData.embedify(dt, null, previewRowLimit);
        DataModel dataModel = data.createDataModel(null);
        int columnCount = dataModel.getColumnCount();
        // Caps again in case the model holds more rows than the limit: a model with 350 rows gives
        // 200, and one with 50 rows gives 50.
        int rowCount = Math.min(dataModel.getRowCount(), previewRowLimit);
        JSONArray fieldNames = new JSONArray();

        for (int i = 0; i < columnCount; i++) {
            fieldNames.put(dataModel.getColumnName(i));
        }

        JSONArray dataNames = new JSONArray();
        for (int i = 0; i < rowCount; i++) {
            JSONArray data_item = new JSONArray();
            for (int j = 0; j < columnCount; j++) {
                // Each cell is sent as its toString() text, so numbers and dates reach the client
                // as strings.
                String str = dataModel.getValueAt(i, j).toString();
                data_item.put(str);
            }
            dataNames.put(data_item);
        }

        return new JSONObject().put("field_names", fieldNames).put("data", dataNames);
    }

    @Override
    public String getCMD() {
        return "get_preview_table_conf";
    }
}
