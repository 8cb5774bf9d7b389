// Stand-in for the host platform's renderer: executes a chart block into a cell block showing each chart's data rows (column names, then values).
package com.fr.report.core.block;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.base.chartdata.TopDefinition;
import com.fr.chart.chartdata.TableDataDefinition;
import com.fr.general.data.DataModel;
import com.fr.report.block.ResultBlock;
import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.PolyChartBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChartBlockExecuter extends SheetExecuter {
    protected PolyChartBlock tplBlock;

    public ChartBlockExecuter(TemplateReport report, PolyChartBlock tplBlock, Map parameterMap,
                              BlockSequenceExecuter upperExecuter) {
        super(parameterMap);
        this.tplBlock = tplBlock;
    }

    public ResultBlock execute4Poly(Actor actor, long startTime) {
        ResultECBlock block = new ResultECBlock();
        tplBlock.copyBlockTo(block);
        List<Object[]> rows = new ArrayList<Object[]>();
        BaseChartCollection collection = tplBlock.getChartCollection();
        for (int i = 0; collection != null && i < collection.getChartCount(); i++) {
            TopDefinition definition = collection.getChartWithIndex(i).getFilterDefinition();
            if (definition instanceof TableDataDefinition) {
                addRows(((TableDataDefinition) definition).getTableData(), rows);
            }
        }
        int columnCount = 0;
        for (Object[] row : rows) {
            columnCount = Math.max(columnCount, row.length);
        }
        CellElement[][] cells = new CellElement[columnCount][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).length; c++) {
                CellElement cell = new CellElement(rows.get(r)[c]);
                cell.setColumn(c);
                cell.setRow(r);
                cells[c][r] = cell;
                block.shrinkTOFitColumnWidthForCellElement(cell);
            }
        }
        block.setCellCase(new CellCase(cells));
        return block;
    }

    private static void addRows(TableData tableData, List<Object[]> rows) {
        if (tableData == null) {
            return;
        }
        try {
            DataModel model = tableData.createDataModel(null);
            int columnCount = model.getColumnCount();
            Object[] names = new Object[columnCount];
            for (int c = 0; c < columnCount; c++) {
                names[c] = model.getColumnName(c);
            }
            rows.add(names);
            for (int r = 0; r < model.getRowCount(); r++) {
                Object[] row = new Object[columnCount];
                for (int c = 0; c < columnCount; c++) {
                    row[c] = model.getValueAt(r, c);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }
}
