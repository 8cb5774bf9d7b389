/*
 * Handles "get_table_string_field": parses the "table" parameter into a BITableConf, resolves its
 * data source's base BITable, and replies with a JSON array of only the string-typed columns. Each
 * column becomes a BIDataColumn carrying the table's database, schema and name, plus the column's
 * name, its size and a type that BIBaseUtils maps from its SQL type.
 */
package com.fr.bi.web.action2;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.bi.data.tabledatapackage.BIDataSource;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTableStringFieldAction extends AbstractCMDAction {

	@Override
	public String getCMD() {
		return "get_table_string_field";
	}

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String table = WebUtils.getHTTPRequestParameter(req, "table");
		JSONObject jo = new JSONObject(table);
		BITableConf conf = new BITableConf();
		conf.parseJSON(jo);
		BIDataSource ds = BIAbstractDataSource.createBIDataSource(conf);
		BITable t = ds.getBaseBITable();
		JSONArray jArray = new JSONArray();
		// When the data source yields no base table, the reply is an empty JSON array rather than
		// an error.
		if(t != null){
            Iterator iter = t.getBIColumnIterator();
            while(iter.hasNext()){
                BIColumn column = (BIColumn) iter.next();
                BIDataColumn datacolumn = new BIDataColumn(conf.getDbName(), conf.getSchema(), conf.getTableName(), column.getColumnName(), BIBaseUtils.checkColumnClassTypeFromSQL(column.getType()), column.getColumnSize());
                // type 1 marks string columns
                if(datacolumn.getType() == 1){
                    jArray.put(datacolumn.createJSON());
                }
            }
        }
		WebUtils.printAsJSON(res, jArray);
	}

}
