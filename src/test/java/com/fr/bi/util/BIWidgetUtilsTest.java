/*
 * Parses widget JSON that shares one fixed block of dimensions and targets and differs only in its
 * view part. The test then checks which widget class and chart setting each view type yields, and
 * which dimensions and targets that widget uses. All four fields read from table sales. The
 * dimensions are string dimensions of type 1, and the targets differ only in that 数量 sets
 * summary_type count. The assertions show that grouping in the view, not the field block, decides
 * what is used.
 */
package com.fr.bi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fr.bi.report.data.dimension.BIStringDimension;
import com.fr.bi.report.data.target.BINumberTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.ChartWidget;
import com.fr.bi.report.widget.TableWidget;
import com.fr.bi.report.widget.chart.AxesMutiTargetChart;
import com.fr.bi.report.widget.chart.DashboardOneTargetChart;
import com.fr.bi.report.widget.chart.TiaoMutiTargetChart;
import com.fr.json.JSONObject;

import org.junit.Test;

public class BIWidgetUtilsTest {

    /**
     * Fragment without outer braces: parse splices it between the name and the view to form one
     * JSON object.
     */
    private static final String FIELDS = "\"dimensions\":{\"城市\":{\"type\":1,\"statistics_element\":{\"table_name\":\"sales\",\"field_name\":\"city\"}},"
            + "\"年份\":{\"type\":1,\"statistics_element\":{\"table_name\":\"sales\",\"field_name\":\"year\"}}},"
            + "\"targets\":{\"金额\":{\"statistics_element\":{\"table_name\":\"sales\",\"field_name\":\"amount\"}},"
            + "\"数量\":{\"statistics_element\":{\"table_name\":\"sales\",\"field_name\":\"qty\"},\"summary_type\":\"count\"}}";

    private static Object parse(String view) throws Exception {
        // The view must be complete JSON object text, since it is concatenated in as the value of
        // "view".
        return BIWidgetUtils.parseWidget(new JSONObject("{\"name\":\"w\"," + FIELDS + ",\"view\":" + view + "}"), -999L);
    }

    /**
     * Reduces targets to names so assertArrayEquals checks both content and order.
     */
    private static String[] names(BISumaryTarget[] targets) {
        String[] names = new String[targets.length];
        for (int i = 0; i < targets.length; i++) {
            names[i] = targets[i].getName();
        }
        return names;
    }

    @Test
    public void viewTypeChoosesTheWidgetAndItsDimensionsAndTargets() throws Exception {
        // View type 0 yields a TableWidget that holds both dimensions from the field block, even
        // though each group names only one.
        TableWidget table = (TableWidget) parse("{\"type\":0,\"groups_of_dimensions\":[[\"年份\"],[\"城市\"]],\"groups_of_targets\":[[\"数量\"]]}");
        assertEquals("w", table.getWidgetName());
        assertEquals(2, table.getDimensions().length);
        assertTrue(table.getDimensions()[0] instanceof BIStringDimension);
        // Targets keep the field block's order, so index 1 is 数量, the one with summary_type count.
        assertTrue(table.getTargets()[1] instanceof BINumberTarget);
        // getUsedDimensions(false) gives the first dimension group and getUsedDimensions(true) the
        // second: 年份 first, then 城市.
        assertEquals("年份", table.getUsedDimensions(false)[0].getName());
        assertEquals("城市", table.getUsedDimensions(true)[0].getName());
        // Only the target named in groups_of_targets is used, though two are defined.
        assertArrayEquals(new String[]{"数量"}, names(table.getUsedTargets()));

        // View type 2 yields a TiaoMutiTargetChart setting, and both targets of its single group
        // are used in the listed order.
        ChartWidget bar = (ChartWidget) parse("{\"type\":2,\"groups_of_dimensions\":[[\"城市\"]],\"groups_of_targets\":[[\"金额\",\"数量\"]]}");
        assertTrue(bar.getChartSetting() instanceof TiaoMutiTargetChart);
        assertEquals("城市", bar.getUsedDimensions(false)[0].getName());
        assertArrayEquals(new String[]{"金额", "数量"}, names(bar.getUsedTargets()));

        // 坐标轴图：第二组有指标就是多指标，两组的指标都画
        ChartWidget axes = (ChartWidget) parse("{\"type\":6,\"groups_of_dimensions\":[[\"城市\"]],\"groups_of_targets\":[[\"金额\"],[\"数量\"]]}");
        assertTrue(axes.getChartSetting() instanceof AxesMutiTargetChart);
        assertArrayEquals(new String[]{"金额", "数量"}, names(axes.getUsedTargets()));

        // View type 5 yields a widget that is both a BISumaryWidget and a ChartWidget, with a
        // one-target dashboard setting.
        BISumaryWidget dashboard = (BISumaryWidget) parse("{\"type\":5,\"groups_of_dimensions\":[[\"城市\"]],\"groups_of_targets\":[[\"金额\"]]}");
        assertTrue(((ChartWidget) dashboard).getChartSetting() instanceof DashboardOneTargetChart);
        assertArrayEquals(new String[]{"金额"}, names(dashboard.getUsedTargets()));

        // View type 8 has no target groups; the detail widget's views are the dimension names in
        // the group's order.
        BIDetailWidget detail = (BIDetailWidget) parse("{\"type\":8,\"groups_of_dimensions\":[[\"城市\",\"年份\"]]}");
        assertEquals(2, detail.getAllDimension().length);
        assertArrayEquals(new String[]{"城市", "年份"}, detail.getViews());
    }
}
