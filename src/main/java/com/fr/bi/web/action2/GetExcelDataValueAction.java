/*
 * Handles "get_excel_data_value" by rendering the Excel file named by full_file_name as an HTML
 * preview. It returns that preview as JSON together with the file's default field names and types,
 * cutting the preview down to 200 rows first.
 */
package com.fr.bi.web.action2;

import com.fr.bi.io.BIGetImportExcelDataValue;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.html.Tag;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetExcelDataValueAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String filePath = WebUtils.getHTTPRequestParameter(req, "full_file_name");
        // A blank or missing path writes no response at all.
        if (StringUtils.isNotBlank(filePath)) {
            BIGetImportExcelDataValue getValue = new BIGetImportExcelDataValue(filePath);
            Tag tag = getValue.getHtmlFromExcel(req, null);
            JSONArray fields = getValue.getDefaultFieldNameType();
            JSONObject rtn = new JSONObject();
            // The rows are the children of the second child of the first child of the root's first
            // child; the casts and indexes depend on that nesting.
            List body = ((Tag) ((Tag) ((Tag) tag.getSubHtmlList().get(0)).getSubHtmlList().get(0))
                    .getSubHtmlList().get(1)).getSubHtmlList();
            int preSize = body.size();
            // keep at most 200 preview rows and shrink the height in proportion
            while (body.size() > 200) {
                body.remove(body.size() - 1);
            }
            if (preSize > 200) {
                String height = ((Tag) tag.getSubHtmlList().get(0)).getCss("height");
                // The height is expected to end in a two-character unit. For example, "6000px"
                // with 300 rows becomes 6000 * 200 / 300 = 4000px, and integer division drops any
                // remainder.
                int h = Integer.valueOf(height.substring(0, height.length() - 2));
                ((Tag) tag.getSubHtmlList().get(0)).css("height", h * 200 / preSize + "px");
            }
            rtn.put("html", tag.toHtml());
            rtn.put("fields", fields);
            WebUtils.printAsJSON(res, rtn);
        }
    }

    @Override
    public String getCMD() {
        return "get_excel_data_value";
    }
}
