/*
 * Abstract base for per-table build logs: subclasses report whether the table is still running and
 * its total time, and the shared JSON adds that total to the table definition's JSON.
 */
package com.fr.bi.log;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.json.JSONCreator;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLable;

public abstract class BITableLog extends BIAbstractTableDefine implements XMLable, JSONCreator {
    private static final long serialVersionUID = -2760613466090442034L;

    public BITableLog(BIAbstractTableDefine key) {
        super(key);
    }
    public BITableLog(){
        super();
    }
    abstract public boolean isRunning();

    abstract public long getTotalTime();

    @Override
    public JSONObject createJSON() throws Exception {
        // The table is named by its translated name, built from db, schema and table name.
        JSONObject jo = super.createJSON(CubeEngineUtils.getTableTranslater2(getDbName(),getSchema(),getTableName()));
        jo.put("total_time", getTotalTime());
        return jo;
    }

}
