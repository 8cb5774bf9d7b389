/*
 * Answers "get_mining_table" with a JSON array holding one object per registered mining table, in
 * the manager's iteration order; with no tables registered, the array is empty.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.db.MiningTable;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MiningTableListAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        Iterator ite = BIDataSourceManager.getInstance().getMiningTableIterator();
        JSONArray array = new JSONArray();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            MiningTable table = (MiningTable) entry.getValue();
            // Each table's JSON is built with the translater looked up by that table's own
            // database, schema and table name, and the map keys are not used.
            array.put(table.createJSON(CubeEngineUtils.getTableTranslater2(table.getDbName(), table.getSchema(), table.getTableName())));
        }
        WebUtils.printAsJSON(res, array);
    }

    @Override
    public String getCMD() {
    	return "get_mining_table";
    }
}
