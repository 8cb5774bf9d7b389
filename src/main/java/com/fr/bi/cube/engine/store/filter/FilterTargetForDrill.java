package com.fr.bi.cube.engine.store.filter;

import com.fr.json.JSONObject;

/**
 * A drill from a target's value: the target, and the dimension values of its cell.
 */
public class FilterTargetForDrill extends FilterDimensionForDrill {

    private String targetName;

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        super.parseJSON(jo);
        targetName = jo.has("target_name") ? jo.getString("target_name") : null;
    }

    public String getTargetName() {
        return targetName;
    }
}
