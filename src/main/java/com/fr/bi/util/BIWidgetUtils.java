/*
 * Builds a report widget from a JSON description. The integer at view.type chooses between a
 * table, a detail widget or a chart widget. For several chart kinds, the size of the target groups
 * in view.groups_of_targets further chooses a multi-target or one-target chart class. The chosen
 * widget then parses the full JSON object for the given user.
 */
package com.fr.bi.util;

import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.bi.report.widget.BIWidget;
import com.fr.bi.report.widget.ChartWidget;
import com.fr.bi.report.widget.TableWidget;
import com.fr.bi.report.widget.chart.AccumulatedTiaoMutiTargetChart;
import com.fr.bi.report.widget.chart.AccumulatedTiaoOneTargetChart;
import com.fr.bi.report.widget.chart.AxesMutiTargetChart;
import com.fr.bi.report.widget.chart.AxesOneTargetChart;
import com.fr.bi.report.widget.chart.BIAbstractChart;
import com.fr.bi.report.widget.chart.BubbleTargetChart;
import com.fr.bi.report.widget.chart.DashboardMutiTargetChart;
import com.fr.bi.report.widget.chart.DashboardOneTargetChart;
import com.fr.bi.report.widget.chart.DonutMutiTargetChart;
import com.fr.bi.report.widget.chart.DonutOneTargetChart;
import com.fr.bi.report.widget.chart.MapChart;
import com.fr.bi.report.widget.chart.PIEMutiTargetChart;
import com.fr.bi.report.widget.chart.PIEOneTargetChart;
import com.fr.bi.report.widget.chart.TiaoMutiTargetChart;
import com.fr.bi.report.widget.chart.TiaoOneTargetChart;
import com.fr.bi.report.widget.chart.XYSCATTERTargetChart;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

public class BIWidgetUtils {
    /**
     * Type codes 0 and 8 give a table widget and a detail widget; codes 2 through 7 and 9 through
     * 11 give chart widgets. Any other code falls back to a table widget.
     */
    public static BIWidget parseWidget(JSONObject obj, long userId) throws Exception {
        BIAbstractChart chart = null;
        BIWidget widget = null;
        JSONObject jo = obj.getJSONObject("view");
        switch (jo.getInt("type")) {
            case 0:
                widget = new TableWidget();
                break;
            case 2:
                // groups_of_targets is an array of arrays, and only its first group is checked
                // here. For example, [[a,b]] gives TiaoMutiTargetChart and [[a]] gives
                // TiaoOneTargetChart.
                JSONArray groups = jo.getJSONArray("groups_of_targets");
                if (groups.getJSONArray(0).length() > 1) {
                    chart = new TiaoMutiTargetChart();
                } else {
                    chart = new TiaoOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            // Bubble, map and scatter charts have one class each, so they never read the target
            // groups.
            case 10:
                widget = new ChartWidget(new BubbleTargetChart());
                break;
            case 5:
                groups = jo.getJSONArray("groups_of_targets");
                if (groups.getJSONArray(0).length() > 1) {
                    chart = new DashboardMutiTargetChart();
                } else {
                    chart = new DashboardOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            case 9:
                groups = jo.getJSONArray("groups_of_targets");
                if (groups.getJSONArray(0).length() > 1) {
                    chart = new DonutMutiTargetChart();
                } else {
                    chart = new DonutOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            case 7:
                chart = new MapChart();
                widget = new ChartWidget(chart);
                break;
            case 4:
                groups = jo.getJSONArray("groups_of_targets");
                if (groups.getJSONArray(0).length() > 1) {
                    chart = new PIEMutiTargetChart();
                } else {
                    chart = new PIEOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            case 3:
                groups = jo.getJSONArray("groups_of_targets");
                if (groups.getJSONArray(0).length() > 1) {
                    chart = new AccumulatedTiaoMutiTargetChart();
                } else {
                    chart = new AccumulatedTiaoOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            case 6:
                groups = jo.getJSONArray("groups_of_targets");
                // Axes charts also check the second group, and any target there forces the
                // multi-target class. For example, [[a],[b]] gives AxesMutiTargetChart while
                // [[a],[]] gives AxesOneTargetChart. Because of short-circuiting, the second group
                // is read only when the first group holds at most one target.
                if (groups.getJSONArray(0).length() > 1 || groups.getJSONArray(1).length() > 0) {
                    chart = new AxesMutiTargetChart();
                } else {
                    chart = new AxesOneTargetChart();
                }
                widget = new ChartWidget(chart);
                break;
            case 8:
                widget = new BIDetailWidget();
                break;
            case 11:
                widget = new ChartWidget(new XYSCATTERTargetChart());
                break;
            // Unknown codes such as 1 are rendered as a plain table rather than rejected.
            default:
                widget = new TableWidget();
                break;
        }
        // Every branch assigns a widget, so this call always has a target. It receives the whole
        // input object, not only the view part, together with the user id.
        widget.parseJSON(obj, userId);
        return widget;
    }
}
