/*
 * Task of type 2 for one table. Its JSON adds the table, described through a translater looked up
 * by the table's database, schema and table name.
 */
package com.fr.bi.cube.engine;

import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

public class SingleTableTask extends CubeAbstractTask{
    private BITableKey table;
    /**
     * Equality and hash use only the table key, not the random id. Two tasks for the same table
     * are therefore equal, and a hash set keeps just one of them.
     */
    @Override
    public int hashCode() {
        return table == null ? 0 : table.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SingleTableTask other = (SingleTableTask) obj;
        if (table == null) {
            if (other.table != null)
                return false;
        } else if (!ComparatorUtils.equals(table, other.table))
            return false;
        return true;
    }

    public SingleTableTask(BITableKey tableKey) {
        super();
        this.table = tableKey;
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = super.createJSON();
        // The lookup leaves out the table's link, so keys that differ only in link share a
        // translater.
        BITableTranslater translater = CubeEngineUtils.getTableTranslater(table.getDbName(), table.getSchema(), table.getTableName());
        jo.put("table", table.createJSON(translater));
        return jo;
    }

    @Override
    public int getTaskType() {
        return 2;
    }

    public BITableKey getTableKey() {
        return table;
    }
}
