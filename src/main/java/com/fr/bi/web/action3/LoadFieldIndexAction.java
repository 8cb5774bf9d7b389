/*
 * Handles load_field_index by parsing the field parameter into a BIDataColumn; nothing is written
 * to the response.
 */
package com.fr.bi.web.action3;

import com.fr.bi.data.BIDataColumn;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadFieldIndexAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String json = WebUtils.getHTTPRequestParameter(req, "field");
        // Both a missing parameter and the literal text null skip parsing, so the JSON constructor
        // never receives them.
        if (json != null&&!ComparatorUtils.equals("null",json)) {
            JSONObject transformer = new JSONObject(json);
            BIDataColumn field1 = new BIDataColumn();
            field1.parseJSON(transformer);
        }
    }

    @Override
    public String getCMD() {
        return "load_field_index";
    }
}
