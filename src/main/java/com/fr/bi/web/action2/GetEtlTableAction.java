/*
 * Answers the "get_etl_table" command with a JSON array holding one createJSON() result for each
 * ETL table in the data source manager, in the order the manager's iterator gives.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.data.db.ETLTable;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 取ETL表
 * 
 */
public class GetEtlTableAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Iterator<Map.Entry<String, ETLTable>> it = BIDataSourceManager.getInstance().getETLTableIterator();
        JSONArray jo = new JSONArray();
        while (it.hasNext()){
            // Only the entry values are serialized and the map keys are not sent; with no ETL
            // tables the reply is an empty array.
            jo.put(it.next().getValue().createJSON());
        }
		WebUtils.printAsJSON(res, jo);
	}

    @Override
    public String getCMD() {
        return "get_etl_table";
    }
}
