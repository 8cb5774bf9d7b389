/*
 * Task of type 2 that gathers a set of table keys to update together; a key added twice is kept
 * once by the set.
 */
package com.fr.bi.cube.engine;

import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class SingleTableGroupTask extends CubeAbstractTask {
    private Set<BITableKey> table = new HashSet<BITableKey>();
    public void addTable(BITableKey tableKey){
        table.add(tableKey);
    }
    public void addAllTable(Set<BITableKey> tableKeySet){
        table.addAll(tableKeySet);
    }

    @Override
    public int getTaskType() {
        return 2;
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = super.createJSON();
        // The JSON gives only the number of tables, not their keys.
        jo.put("table_length", table.size());
        return jo;
    }

    /**
     * 更新任务中涉及到的表
     */
    public Set<BITableKey> getTables(){
        // Returns the live set, so callers see later additions.
        return table;
    }
}
