// Stand-in for the host platform's renderer: report helpers (page settings of a report, the grid preview of a table data).
package com.fr.report.core;

import com.fr.base.TableData;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.report.Report;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.html.Tag;

public class ReportUtils {

    public static ReportSettings getReportSettings(Report report) {
        return report == null || report.getReportSettings() == null ? new ReportSettings() : report.getReportSettings();
    }

    /**
     * "colModel": one {display, name} per column; "content": an HTML table of the first rows.
     */
    public static JSONObject tableDataToFlexgridObject4WebPreview(TableData tableData, int rowCount) throws Exception {
        DataModel model = tableData.createDataModel(null);
        try {
            JSONArray colModel = new JSONArray();
            Tag table = new Tag("table");
            Tag head = new Tag("tr");
            table.sub(head);
            int columnCount = model.getColumnCount();
            for (int c = 0; c < columnCount; c++) {
                String name = model.getColumnName(c);
                colModel.put(new JSONObject().put("display", name).put("name", name));
                head.sub(new Tag("th").text(name));
            }
            for (int r = 0; r < rowCount && model.hasRow(r); r++) {
                Tag tr = new Tag("tr");
                for (int c = 0; c < columnCount; c++) {
                    Object value = model.getValueAt(r, c);
                    tr.sub(new Tag("td").text(value == null ? "" : value.toString()));
                }
                table.sub(tr);
            }
            return new JSONObject().put("colModel", colModel).put("content", table.toHtml());
        } finally {
            model.release();
        }
    }

    public static JSONArray getFlexgridPreviewErrorTitle() throws JSONException {
        return new JSONArray().put(new JSONObject().put("display", "error").put("name", "error"));
    }
}
