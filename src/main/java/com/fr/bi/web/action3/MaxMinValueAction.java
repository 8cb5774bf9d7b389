/*
 * Returns the minimum and maximum of one field's column as JSON with the keys min and max, read
 * from the cube table index for that column.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableFieldDefine;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MaxMinValueAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String settingStr = WebUtils.getHTTPRequestParameter(req, "field");
        JSONObject dimension = new JSONObject(settingStr);
        // Without a field_name key the request ends with an empty response rather than an error.
        if(!dimension.has("field_name")){
            return;
        }
        BITableFieldDefine field = new BITableFieldDefine();
        field.parseJSON(dimension);

        // One column key selects both the table index and the column inside it. The index is
        // looked up separately for each of the two values.
        ColumnKey key = CubeIndexManager.getInstance().createColumnKey2(field);
        JSONObject data = new JSONObject();
        data.put("min", CubeIndexManager.getInstance().getTableIndex(key).getMinValue(key));
        data.put("max", CubeIndexManager.getInstance().getTableIndex(key).getMaxValue(key));
        WebUtils.printAsJSON(res,data);

    }

    @Override
    public String getCMD() {
        return "get_max_min_number_value";
    }
}
