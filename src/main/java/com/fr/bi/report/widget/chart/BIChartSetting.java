/*
 * Abstract contract for chart settings. createChartCollection builds the template whose column
 * names are dimension and target names, and createTableData fills the data. In the shown
 * subclasses, createTableData reads chart 0 of the chartCollection argument, so it expects the
 * collection that createChartCollection produced.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.BIReportSetting;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.chart.chartattr.ChartCollection;

/**
 * 图表的设置，对应表格的BITableReportSetting
 */
public abstract class BIChartSetting extends BIReportSetting {

    /**
     * 生成图表模板，数据定义里的列名就是维度和指标的名字
     */
    public abstract ChartCollection createChartCollection(BIDimension[] dimensions, BISumaryTarget[] targets, String table);

    /**
     * 从cube中取数，生成图表的数据
     *
     * @param column 联动
     * @param row    钻取
     */
    public abstract TableData createTableData(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row,
                                              BIDesignSessionIDInfo session, BaseChartCollection chartCollection);

    /**
     * 仪表板预览时用的示例数据
     */
    public abstract TableData createPreviewTableData();

    /**
     * The shown implementations replace their dimension name with id, and treat a blank id as
     * null.
     */
    public abstract void setSelectedSwitchable(String id);
}
