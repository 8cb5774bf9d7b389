/*
 * Builds one page of a detail table from the cube index. createDetailViewGvi narrows the main
 * table's rows to a GroupValueIndex through drill, dimension and target filters. createCells sizes
 * a header-plus-rows CBCell grid for the requested page, and createDetailParameters resolves
 * column keys, relation connections and one group getter per sort field. The paging loop asks
 * createSortedGVI for the rows of the next sort-group combination, walks them with
 * BrokenableTraversal and writes each one through fillOneLine until the page's end_count is
 * reached. During the walk, clones of the shared DetailGVITraveller are saved in the session at
 * PAGE_SIZE boundaries, and createDetailParameters asks the session for one, so a later page can
 * start from a saved position.
 */
package com.fr.bi.cube.engine.report.detail;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.report.CBBoxElement;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.report.sumary.BIEngineExecutor;
import com.fr.bi.cube.engine.report.sumary.CubeExecutor;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.StaticPageProvider;
import com.fr.bi.cube.engine.store.filter.FilterDimensionForDrill;
import com.fr.bi.cube.engine.store.filter.FilterTargetForDrill;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.BIReport;
import com.fr.bi.report.data.BIStyleTarget;
import com.fr.bi.report.data.detailtarget.BIDetailTarget;
import com.fr.bi.report.data.detailtarget.CubeIndexGetterWithNullValue;
import com.fr.bi.report.data.detailtarget.EmptyDetailDimension;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.data.target.style.TargetStyle;
import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.BIWidget;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.SessionDealWith;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Most fields are fixed at construction, but createCells rewrites page, DetailParas.init rewrites
 * sortTargets and createDetailParameters sets index. A second call to createCellElement or
 * getCubeNode on the same instance therefore starts from those rewritten values.
 */
public class DetailExecutor implements BIEngineExecutor<JSONObject> {

    /**
     * Rows per page. It is also the number of visited rows between traversal positions saved to
     * the session, and the step used when numbering rows across pages.
     */
    public static final int PAGE_SIZE = 100;
    /* 传入的参数 */
    //当前点的页
    private int page = 1;

    /**
     * Key passed to SessionDealWith to fetch the BIDesignSessionIDInfo that holds filters, widget
     * totals and saved traversal positions.
     */
    private String sessionID;

    /**
     * Main table: row numbers in every GroupValueIndex here are rows of this table, and relation
     * paths to other tables are resolved from it.
     */
    private BITableKey target;
    //需要算的维度和指标
    private BIDetailTarget[] otherDimension;

    //排序的字段
    private String[] sortTargets = new String[0];

    //父亲节点
    private String parentWidget;

    //这个控件的名字
    private String widgetName;

    //展示的列
    private String[] viewDimension = new String[0];

    //上一页走到哪走了
    private DetailGVITraveller index;

    /**
     * Tables of all otherDimension entries, filled by createCells. getProperRelation prefers a
     * path through one of them, so createCells must run before DetailParas.init resolves any path.
     */
    private HashSet<BITableKey> tables = new HashSet<BITableKey>();

    /**
     * Supplies hasNumber, which is used as the column offset (1 adds a serial-number column), the
     * mobile flag that suppresses cell styles, the drill filter and the target filter map.
     */
    private BIDetailWidget widget;

    /**
     * 构建一个DetailExecutor，一堆参数对号入座
     *
     * @param widget         控件
     * @param target         主表所在的图层
     * @param otherDimension 其他维度
     * @param viewDimension  显示的列
     * @param sortTargets    排序
     * @param parentWidget   父亲控件的名字
     * @param page           页号
     * @param sessionID      session标识
     */
    public DetailExecutor(BIDetailWidget widget, BITableKey target, BIDetailTarget[] otherDimension,
                          String[] viewDimension, String[] sortTargets,
                          String parentWidget, int page, String sessionID) {
        // Only stores the arguments; all cube work happens in createCellElement or getCubeNode.
        this.widget = widget;
        this.target = target;
        // The widget name keys the session's total rows, total pages and saved traversal
        // positions.
        this.widgetName = widget.getWidgetName();
        this.otherDimension = otherDimension;
        this.viewDimension = viewDimension;
        this.sortTargets = sortTargets;
        this.parentWidget = parentWidget;
        this.sessionID = sessionID;
        this.page = page;
    }


    /**
     * 构建最终界面显示的cell,是一个二维数组
     */
    @Override
    public CBCell[][] createCellElement() throws NoneAccessablePrivilegeException {
        DetailParas paras;  //参数
        DetailCellInfo info;            //cell存储信息
        // The session info is cast to the design-session type; its report is used to find the
        // parent widget when building the filtered row set.
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
        //得到需要遍历的GVI
        GroupValueIndex gvi = createDetailViewGvi(sessionIDInfor, parentWidget, target, sessionIDInfor.getBIReport());
        //创建cell
        info = createCells(gvi);
        // createCells returns null for a null filter result, a page past the last one or no shown
        // columns; the caller then gets a single empty column instead of a grid.
        if (info == null) {
            return new CBCell[][]{new CBCell[0]};
        }
        //主要用于求值的参数
        paras = createDetailParameters(sessionIDInfor, gvi);
        // Built after createDetailParameters because it reads the saved page and line from
        // this.index. Its start_count and end_count bound which traversal positions fall on the
        // requested page.
        DetailTravelIndex index = new DetailTravelIndex(info);

        //遍历GVI的所有可能
        //这个大循环只要没遍历到查找的那一行就不会停，停了就相当于找到了要显示哪些
        while (index.rowcount < index.end_count) {
            // A fresh flag each pass: createSortedGVI clears allSorted and sets index only when it
            // stops narrowing before the last sort field.
            SortBoolenAndIndex b = new SortBoolenAndIndex(true);
            //排完序的gvi
            GroupValueIndex resultGvi = createSortedGVI(gvi, paras.getters, paras.asc, index.currentCount, b);
            //没数据了
            if (resultGvi == null) {
                // A null result means the filtered set is empty or the traveller gave no index
                // array; the loop ends, and any grid rows not reached stay null.
                break;
            }
            // lineIndex counts rows inside the current group set only, so it restarts before each
            // traversal. A saved traversal position stores it together with the traveller's group
            // position.
            index.lineIndex = -1;
            //让界面显示的内容有序，只需要遍历一次，按着gvi顺序放入cell中，然后依次取出cell，依次显示在excel中
            if (b.allSorted) {
                //全排序的
                setSortedCells(resultGvi, info, paras, index, sessionIDInfor, null);
            } else {
                // The set was narrowed only part way, so its rows may be out of order on the
                // remaining sort fields; they are buffered and sorted before being written.
                setNoneSortedCells(resultGvi, b, info, paras, index, sessionIDInfor, null);
            }
        }

        // Grouping applies only to the first shown column, because DetailParas.init clears it on
        // the others, so merging is limited to that column.
        if (paras.useGroup) {
            mergeGroupCells(info.cells);
        }
        return info.cells;
    }

    //展示排完序的cell
    private void setSortedCells(GroupValueIndex resultGvi, final DetailCellInfo cellInfo, final DetailParas detailParas, final DetailTravelIndex travelIndex, final BIDesignSessionIDInfo session, final JSONArray array) {
        //顺序遍历GVI，然后按行操作
        resultGvi.BrokenableTraversal(new BrokenTraversalAction() {
            @Override
            public boolean actionPerformed(int row) {
                // rowcount starts at -1, so it is the zero-based position of this row in the whole
                // traversal since the saved start. Rows skipped before the page are counted too.
                travelIndex.rowcount++;
                travelIndex.lineIndex++;
                // Rows walked since the saved start are rowcount - index_line. At each positive
                // multiple of PAGE_SIZE, a clone of the traveller holding the line inside the
                // current set is saved as the start of page index_page plus that multiple.
                // Example: with index_page 1 and index_line 0, rowcount 100 saves the start of
                // page 2.
                if (travelIndex.rowcount - travelIndex.index_line > 0 && (travelIndex.rowcount - travelIndex.index_line) % PAGE_SIZE == 0) {
                    //每走过100行就记录一次遍历位置
                    try {
                        DetailGVITraveller traveller = (DetailGVITraveller) DetailExecutor.this.index.clone();
                        traveller.setLineIndex(travelIndex.lineIndex);
                        session.setDetailIndexMap(widgetName, detailParas.sortKey, travelIndex.index_page + (travelIndex.rowcount - travelIndex.index_line) / PAGE_SIZE, traveller);
                    } catch (Exception e) {
                        // A failed clone or save only loses that traversal position; the row
                        // itself is still processed.
                        e.printStackTrace();
                    }
                }
                // Rows before the page still advance rowcount and may save traversal positions,
                // but are not evaluated.
                if (travelIndex.rowcount < travelIndex.start_count) {
                    //0到开始点之前都跳过了
                    return false;
                }
                // end_count is exclusive. Returning true ends this traversal, and the outer while
                // loop then sees rowcount >= end_count and stops.
                if (travelIndex.rowcount >= travelIndex.end_count) {
                    //结束之后就停止抛出
                    return true;
                }
                // Each distinct relation path turns the main-table row into its connected row
                // once, so columns sharing a path reuse that result.
                Map row_map = new HashMap(); //row_map是每一行对应的内容
                Iterator entries = detailParas.rowMap.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry roweach = (Map.Entry) entries.next();
                    ConnectionRowGetter rowget = (ConnectionRowGetter) roweach.getValue();
                    row_map.put(roweach.getKey(), new Integer(rowget.getConnectedRow(row)));
                }

                Map map = new HashMap();
                for (int i = 0; i < detailParas.noneCalculateList.size(); i++) {
                    // A new RelationKey over the same relation list that DetailParas.init used
                    // finds the connected row for this column's path.
                    Integer r = (Integer) row_map.get(new RelationKey(detailParas.ck[i].getRelationList(target)));
                    // Plain columns are read first, in noneCalculateList order, each with ck[i] at
                    // the same index. The shared map lets a value see the columns already put.
                    map.put(detailParas.noneCalculateList.get(i).getName(), detailParas.noneCalculateList.get(i).createDetailValue(detailParas.ck[i], r, map, detailParas.cal));
                }
                // Calculated columns may depend on each other, so passes repeat until one adds
                // nothing. names stops a column from being computed twice, and a column whose
                // inputs never become ready is simply absent from map.
                Set<String> names = new HashSet<String>();
                boolean go_on  = false;

                do{
                    //循环到没有可以算的为止
                    go_on = false;
                    for (BIDetailTarget target : detailParas.calculateList) {
                        if (!names.contains(target.getName()) && target.isReady4Calculate(map)) {
                            map.put(target.getName(), target.createDetailValue(null, null, map, detailParas.cal));
                            names.add(target.getName());
                            go_on = true;
                        }
                    }
                }while(go_on);
                // In the fully sorted case, rows are written in traversal order straight from map.
                fillOneLine(cellInfo, detailParas, travelIndex, map, null, array);
                // currentCount is the number of rows written to this page. It sets the grid row
                // and tells createSortedGVI how many rows still fit.
                travelIndex.currentCount++;
                return false;
            }
        });
        // Steps the shared traveller once after the whole set is walked; the next createSortedGVI
        // call reads its new indexes.
        this.index.plus();
    }

    /**
     * Handles a set that createSortedGVI returned before every sort field was applied. Rows are
     * evaluated during the walk, buffered in a TreeSet ordered by DetailSortCompactor, and written
     * only after the walk, in sorted order.
     */
    private void setNoneSortedCells(GroupValueIndex resultGvi, SortBoolenAndIndex b, final DetailCellInfo info, final DetailParas detailParas, final DetailTravelIndex travelIndex, final BIDesignSessionIDInfo session, final JSONArray array) {
        //某个字段没排序
        final TreeSet<DetailRow> value_rows = new TreeSet<DetailRow>(new DetailSortCompactor());
        //resultGvi按照前面的排过序的去查询
        resultGvi.BrokenableTraversal(new BrokenTraversalAction() {

            @Override
            public boolean actionPerformed(int row) {
                // Counting, saving of traversal positions and the page window match
                // setSortedCells, so both paths save the same positions.
                travelIndex.rowcount++;
                travelIndex.lineIndex++;
                if (travelIndex.rowcount - travelIndex.index_line > 0 && (travelIndex.rowcount - travelIndex.index_line) % PAGE_SIZE == 0) {
                    try {
                        DetailGVITraveller traveller = (DetailGVITraveller) DetailExecutor.this.index.clone();
                        traveller.setLineIndex(travelIndex.lineIndex);
                        session.setDetailIndexMap(widgetName, detailParas.sortKey, travelIndex.index_page + (travelIndex.rowcount - travelIndex.index_line) / PAGE_SIZE, traveller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (travelIndex.rowcount < travelIndex.start_count) {
                    //0到开始点之前都跳过了
                    return false;
                }
                if (travelIndex.rowcount >= travelIndex.end_count) {
                    //结束之后就停止抛出
                    return true;
                }
                Map map = new HashMap();
                for (int i = 0; i < detailParas.noneCalculateList.size(); i++) {
                    // Unlike setSortedCells, the connected row is computed per column rather than
                    // once per relation path.
                    map.put(detailParas.noneCalculateList.get(i).getName(), detailParas.noneCalculateList.get(i).createDetailValue(detailParas.ck[i], ((ConnectionRowGetter) detailParas.rowMap.get(new RelationKey(detailParas.ck[i].getRelationList(target)))).getConnectedRow(row), map, detailParas.cal));
                }
                Set<String> names = new HashSet<String>();
                boolean go_on  = false;
                do{
                    //循环到没有可以算的为止
                    go_on = false;
                    for (BIDetailTarget target : detailParas.calculateList) {
                        if (!names.contains(target.getName()) && target.isReady4Calculate(map)) {
                            map.put(target.getName(), target.createDetailValue(null, null, map, detailParas.cal));
                            names.add(target.getName());
                            go_on = true;
                        }
                    }
                }while(go_on);
                // Shown values in viewDimension order, plus the main-table row in the last slot.
                // The comparator uses that row as the final tie-breaker, so rows with equal sort
                // values keep index order and are never dropped as duplicates by the TreeSet.
                Object[] value_order = new Object[viewDimension.length + 1];
                for (int i = 0; i < detailParas.dimensions.length; i++) {
                    value_order[i] = detailParas.dimensions[i].createShowValue(map);
                }
                value_order[viewDimension.length] = row;
                value_rows.add(new DetailRow(value_order));
                return false;
            }
        });
        // Steps the traveller using b.index, the position of the last sort field that
        // createSortedGVI applied.
        this.index.plus(b.index);
        //按照行去赋值
        for (DetailRow value_row : value_rows) {
            // Only rows inside the page window were buffered, so writing them all keeps
            // currentCount within the grid's maxRow rows.
            fillOneLine(info, detailParas, travelIndex, null, value_row.values, array);
            travelIndex.currentCount++;
        }
    }

    /**
     * Writes one data row at grid row currentCount + 1, leaving row 0 for the header. Values come
     * from each column's createShowValue over map, or from the buffered values array when one is
     * given. When array is non-null, the raw values are also appended to it as one JSON row.
     */
    private void fillOneLine(DetailCellInfo info, DetailParas paras, DetailTravelIndex index, Map<String, Object> map, Object[] values, JSONArray array) {
        JSONArray rowdata = null;
        if (array != null) {
            rowdata = new JSONArray();
        }
        // The serial-number cell goes in column 0, and the data columns below are shifted right by
        // hasNumber.
        if (widget.getHasNumber() == 1) {
            createNoCellElement(info.cells, index.currentCount + 1);
        }
        for (int i = 0; i < viewDimension.length; i++) {
            // values and dimensions share viewDimension's column order, so index i is the same
            // column in both.
            Object object = values == null ? paras.dimensions[i].createShowValue(map) : values[i];
            if (array != null) {
                rowdata.put(object);
            }
            // A null value shows as -- in the cell but stays null in the JSON row.
            CBCell cell = new CBCell(object == null ? "--" : object);
            cell.setRow(index.currentCount + 1);//跳过标题行
            cell.setColumn(i + widget.getHasNumber());//序号列之后
            cell.setRowSpan(1);
            cell.setColumnSpan(1);
            cell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());

            List list = new ArrayList<CBCell>();
            list.add(cell);
            CBBoxElement boxElement = new CBBoxElement(list);

            BIDetailTarget dimen = paras.dimensions[i];
            if (dimen.useHyberLink()) {
                cell.setNameHyperlinkGroup(dimen.createHyberLinkNameJavaScriptGroup(object));
            }
            // Style targets get number styling plus their own TargetStyle, and the box is named
            // after the target; other columns get dimension styling chosen by whether the value is
            // a Number. The row % 2 test alternates the style between odd and even rows.
            if (dimen instanceof BIStyleTarget) {
                if (!widget.isMobile()) {
                    cell.setStyle(CubeExecutor.getBITableStyle().getNumberCellStyle(object, cell.getRow() % 2 == 1, dimen.useHyberLink()));
                }
                BIStyleTarget numberTarget = (BIStyleTarget) dimen;
                boxElement.setName(numberTarget.getName());
                //默认样式
                TargetStyle defaultStyle = numberTarget.getStyle();
                //每个字段的样式赋予每个字段的cell
                if (defaultStyle != null) {
                    defaultStyle.changeCellStyle(cell);
                }
            } else {
                if (!widget.isMobile()) {
                    cell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(cell.getValue() instanceof Number, cell.getRow() % 2 == 1, dimen.useHyberLink()));
                }
            }
            // Data cells use box type 2, while header and serial-number cells use type 16.
            boxElement.setType(2);
            cell.setBoxElement(boxElement);
            // The grid is indexed [column][row].
            info.cells[cell.getColumn()][cell.getRow()] = cell;
        }
        if (array != null) {
            array.put(rowdata);
        }
    }

    //创建单元格，并获得一个存储信息的DetailCellInfo
    private DetailCellInfo createCells(GroupValueIndex gvi) {
        if (gvi == null) {
            return null;
        }
        //用于存信息的result
        DetailCellInfo result;
        CBCell[][] cells;
        // The session is fetched again here to record the widget's total rows and total pages.
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
        //filter
        if (sessionIDInfor == null|| target==null) {
            sessionIDInfor.setWidgetTotalRows(widgetName, 0L);//页面total行数
            sessionIDInfor.setWidgetTotalPages(widgetName, new StaticPageProvider(0));//页面total页数
            return null;
        }
        // Collects every dimension's table for getProperRelation before any relation path is
        // chosen.
        for (int i = 0; i < otherDimension.length; i++) {
            tables.add(otherDimension[i].getTable());
        }
        // count is the number of rows left after all filters.
        long count = gvi == null ? 0 : gvi.get1PostionCount();
        int pageSize = PAGE_SIZE;
        // A page below 1 means everything goes on one page: pageSize becomes the row count when
        // there are rows.
        if (page < 1) {
            page = 1;
            // With zero rows, pageSize stays PAGE_SIZE, so the maxPage division below is never by
            // zero.
            pageSize = count > 0 ? (int) count : PAGE_SIZE;
        }
        // Ceiling of count / pageSize: count 250 with pageSize 100 gives 249/100 + 1 = 3. Count 0
        // gives -1/100 + 1 = 1, because long division truncates toward zero.
        final int maxPage = (int) ((count - 1) / pageSize) + 1;
        // Totals are stored even when the requested page turns out to be out of range.
        sessionIDInfor.setWidgetTotalRows(widgetName, count);//页面total行数
        sessionIDInfor.setWidgetTotalPages(widgetName, new StaticPageProvider(maxPage));//页面total页数
        if (page > maxPage) {
            return null;
        }
        page = Math.min(page, maxPage);
        // Rows are laid out only when at least one column is shown; otherwise there is no grid.
        if (count >= 0 && viewDimension.length != 0) {
            //最大的行数根据是否到达最大页来判断
            int maxRow = page == maxPage ? (int) count - pageSize * (page - 1) : pageSize;
            // Columns are the shown columns plus the optional serial column; rows are maxRow plus
            // one header row.
            cells = new CBCell[viewDimension.length + widget.getHasNumber()][maxRow + 1];
            //初始化位置 绑定数值
            setCellTitle(cells);
            //把数值结果返回
            result = new DetailCellInfo();
            result.cells = cells;
            result.pageSize = pageSize;
            result.maxRow = maxRow;
        } else {
            return null;
        }
        return result;
    }

    //初始化第一行标题，并绑定数值，主要是one,two,three，也就是表头
    private void setCellTitle(CBCell[][] cells) {
        if (widget.getHasNumber() == 1) {
            createNoCellTitle(cells);
        }
        //循环初始化标题图层，其实也就是放标题的位置
        for (int i = 0; i < viewDimension.length; i++) {
            // The header text is the shown column's name.
            CBCell cell = new CBCell(viewDimension[i]);
            //标题和数值的行列对应
            cell.setColumn(i + widget.getHasNumber());
            cell.setRow(0);
            cell.setRowSpan(1);
            cell.setColumnSpan(1);
            //设置样式
            cell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
            if (!widget.isMobile()) {
                cell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(
                        cell.getValue() instanceof Number, false));
            }
            List list = new ArrayList<CBCell>();
            list.add(cell);
            CBBoxElement element = new CBBoxElement(list);

            element.setName(viewDimension[i]);
            element.setType(16);
            // When the name matches no dimension, the header box gets no sort type; its sort value
            // is always the literal [].
            BIDetailTarget dimen = CubeEngineUtils.findDimensionByName(viewDimension[i], this.otherDimension);
            element.setSortTargetName(viewDimension[i]);
            element.setSortTargetValue("[]");
            if (dimen != null) {
                element.setSortType(dimen.getSortType());
            }
            cell.setBoxElement(element);
            cells[cell.getColumn()][cell.getRow()] = cell;
        }
    }


    /**
     * Header of the serial-number column at column 0, row 0, written only when hasNumber is 1.
     */
    private void createNoCellTitle(CBCell[][] cells) {
        CBCell cell = new CBCell("序号");
        cell.setColumn(0);
        cell.setRow(0);
        cell.setRowSpan(1);
        cell.setColumnSpan(1);
        cell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
        if (!widget.isMobile()) {
            cell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(
                    cell.getValue() instanceof Number, false));
        }
        List list = new ArrayList<CBCell>();
        list.add(cell);
        CBBoxElement element = new CBBoxElement(list);

        element.setName("序号");
        element.setType(16);
        cell.setBoxElement(element);
        cells[cell.getColumn()][cell.getRow()] = cell;
    }

    private void createNoCellElement(CBCell[][] cells, final Integer numberRow) {
        // Numbering continues across pages: grid row 1 on page 3 shows 1 + 2 * 100 = 201.
        Integer page_sum = numberRow + (this.page - 1) * PAGE_SIZE;
        CBCell cell = new CBCell(page_sum);
        cell.setColumn(0);
        cell.setRow(numberRow);
        cell.setRowSpan(1);
        cell.setColumnSpan(1);
        cell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
        if (!widget.isMobile()) {
            cell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(
                    true, cell.getRow() % 2 == 1));
        }
        List list = new ArrayList<CBCell>();
        list.add(cell);
        CBBoxElement element = new CBBoxElement(list);

        // The box is named after the grid row, not after the page-wide serial number.
        element.setName(numberRow.toString());
        element.setType(16);
        cell.setBoxElement(element);
        cells[cell.getColumn()][cell.getRow()] = cell;
    }

    /**
     * Builds the evaluation state, then asks the session for a saved traveller keyed by widget
     * name, sort key and page. Without one, a new traveller is built over paras.indexs, the group
     * count of each sort field.
     */
    private DetailParas createDetailParameters(BIDesignSessionIDInfo sessionIDInfor, GroupValueIndex gvi) {
        DetailParas paras = new DetailParas();
        // init must run first, because the sort key and group counts used below come from it.
        paras.init(gvi);
        index = sessionIDInfor.getNearestDetailIndex(widgetName, paras.sortKey, page);
        if (index == null) {
            index = new DetailGVITraveller(paras.indexs);
        }
        return paras;
    }

    //把单元格合并
    private void mergeGroupCells(CBCell[][] cells) {
        // Walks the first shown column from row 1, below the header. theFirst marks where the
        // current run of equal values starts. Example rows A, A, B: row 2 equals row 1, so it is
        // nulled and count becomes 2; row 3 differs, so row 1 gets span 2 and a new run starts at
        // row 3.
        int theFirst = 1, count = 1;
        int hasNumber = widget.getHasNumber();
        int len = cells[hasNumber].length;
        for (int j = 2; j < len; j++) {
            if (ComparatorUtils.equals(cells[hasNumber][j].getValue(), cells[hasNumber][theFirst].getValue())) {
                count++;
                cells[hasNumber][j] = null;
            } else {
                cells[hasNumber][theFirst].setRowSpan(count);
                theFirst = j;
                count = 1;
            }
        }
        // The last run takes its span from the grid height, so it reaches the final row.
        if (cells[hasNumber].length > 1) {
            cells[hasNumber][theFirst].setRowSpan(cells[hasNumber].length - theFirst);
        }
    }

    //确定关系选取一条正确的关系路径
    private BITableRelation[] getProperRelation(BITableRelation[][] relations) {
        //所有关系路径
        for (int i = 0; i < relations.length; i++) {
            // Returns the first path in which any relation but the last has a foreign-key table in
            // tables. The last relation of each path is not checked, and callers only pass arrays
            // whose first path is non-null.
            for (int j = 0; j < relations[i].length - 1; j++) {
                if (tables.contains(relations[i][j].getForeignKey().createKey())) {
                    //正常情况跑到这里就返回拉
                    return relations[i];
                }
            }
        }
        // When no path passes through a dimension table, the first candidate path is used.
        return relations[0];
    }

    //根据名字获取维度索引
    private CubeIndexGetter getIndexGetter(String index) {
        //循环搜索该名字的字段
        for (int j = 0; j < otherDimension.length; j++) {
            // Finds the sort field by name and returns null when no dimension has that name.
            if (ComparatorUtils.equals(otherDimension[j].getName(), index)) {
                // The first shown column uses the dimension's own group map getter on the main
                // table.
                if (ComparatorUtils.equals(index, viewDimension[0])) {
                    return otherDimension[j].createGroupValueMapGetter(target);
                }
                ColumnKey key = otherDimension[j].createSumaryKey();
                CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(key);
                BITableRelation[][] relations = CubeEngineUtils.getRelationPathsBetween(target, otherDimension[j].getTable());
                // With no relation path, the group and its null index are loaded with an empty
                // relation array.
                BITableRelation[] relation = new BITableRelation[0];
                if (relations != null && relations[0] != null) {
                    relation = getProperRelation(relations);
                }
                // Loads the column's groups along the chosen path and wraps them with the index of
                // rows whose value is null for that column.
                return new CubeIndexGetterWithNullValue(((CubeIndexGetter) tableIndex.loadGroup(key, relation)), tableIndex.getNullIndex(relation, key.getColumnIndex(tableIndex)));
            }
        }
        return null;
    }

    //返回空或者正确的gvi
    private GroupValueIndex createSortedGVI(GroupValueIndex result, CubeIndexGetter[] getters, boolean[] asc, int currentCount, SortBoolenAndIndex b) {
        // Current group position and group count per sort field, read from the shared traveller.
        int[] indexs = this.index.getIndex();
        int[] limit = this.index.getLimit();
        //没有满足条件的
        if (result.get1PostionCount() == 0) {
            return null;
        }
        if (getters == null || getters.length == 0) {
            //没有排序字段，直接返回
            return result;
        }
        if (indexs == null) {
            return null;
        }
        GroupValueIndex resultIndex = null;
        if (getters[0] == null) {
            //分组指标为空，开始取索引是默认其实就是取index
            return result;
        } else {
            // Descending fields mirror the position: with 10 groups, position 0 reads group 10 - 0
            // - 1 = 9.
            resultIndex = getters[0].getGroupValueIndex((asc[0]) ? (indexs[0]) : (limit[0] - indexs[0] - 1));
        }
        // ANDing with the filtered set keeps only the filtered rows that belong to that group.
        resultIndex = resultIndex.AND(result);
        // Rows still needed to fill the page: the literal 100 minus the rows already written.
        int row_sum = 100 - currentCount;
        for (int i = 1; i < getters.length; i++) {
            // Once the narrowed set is no larger than the rows still needed, narrowing stops and
            // the caller sorts the set in memory. Example: with 30 rows written, a set of 60 rows
            // stops narrowing because 60 <= 70.
            if (resultIndex.get1PostionCount() <= row_sum) {
                //到100条之前就结束这个循环了
                b.index = i - 1;
                b.allSorted = false;
                return resultIndex;
            }
            //如果找到正确的index就跑，相当于进行了AND运算
            if (getters[i] != null) {
                resultIndex = resultIndex.AND(getters[i].getGroupValueIndex((asc[i]) ? (indexs[i]) : (limit[i] - indexs[i] - 1)));
            }
        }
        // Every field was applied, so allSorted stays true and the set is walked in traversal
        // order.
        return resultIndex;
    }

    private DetailSortKey createSortKey(GroupValueIndex gvi, BIDetailTarget groupTarget) {
        // The key carries the filtered set, the main table and the group target, and it keys the
        // session's saved traversal positions. Only sort fields that are shown and whose sort type
        // isn't 3 are added, in sortTargets order.
        DetailSortKey result = new DetailSortKey(gvi, target, groupTarget);
        //循环加入排序的
        for (int i = 0; i < sortTargets.length; i++) {
            //维度列表中找到该指标
            BIDetailTarget t = CubeEngineUtils.findDimensionByName(sortTargets[i], otherDimension);
            //存下排序字段的名字
            if (t.getSortType() != 3 && inView(sortTargets[i])) {
                result.putSortDetail(sortTargets[i], t.getSortType());
            }
        }
        return result;
    }

    //判断是否存在
    private boolean inView(String target) {
        // Linear name match against the shown columns.
        for (int i = 0; i < viewDimension.length; i++) {
            if (ComparatorUtils.equals(target, viewDimension[i])) {
                return true;
            }
        }
        return false;
    }

    public static DirectTableConnection creatDirectTableConnection(BITableRelation[] relations) {

        // Builds connections from the last relation back to the first, setting each new one as
        // next of the one built before it. It then follows getLast links from the connection for
        // relations[0] and returns the connection where they end; an empty array returns null.
        DirectTableConnection tail = null;
        for (int j = relations.length; j > 0; j--) {
            DirectTableConnection newTail = createConnection(relations[j - 1]);
            if (tail != null) {
                tail.setNext(newTail);
            }
            tail = newTail;
        }
        while (tail != null && tail.getLast() != null) {
            tail = tail.getLast();
        }
        return tail;
    }

    private static DirectTableConnection createConnection(BITableRelation r) {
        // Each connection pairs the foreign-key field and its column index with the primary-key
        // field and its column index, as reported by CubeIndexManager.
        BITableField primary = r.getPrimaryKey();
        BITableField foriegn = r.getForeignKey();
        return new DirectTableConnection(foriegn, CubeIndexManager.getInstance().getColumnIndex2(foriegn), primary,
                CubeIndexManager.getInstance().getColumnIndex2(primary));
    }

    private GroupValueIndex createDetailViewGvi(BIDesignSessionIDInfo info,String widget_name,BITableKey table, BIReport report) {
        // Without a parent widget, the rows are the session's filter for the table. Under a parent
        // summary widget, they are the rows behind the drill. A target drill on a dimension target
        // uses the target filter index, and falls back to every shown row when that is null; any
        // other drill uses the dimension filter index.
        CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(table);
        GroupValueIndex gvi = null;
        if (widget_name == null) {
            gvi = info.createFilterGvi(table);
        } else {
            BIWidget w = report.getWidgetByName(widget_name);
            if (w instanceof BISumaryWidget) {
                BISumaryWidget sumaryWidget = (BISumaryWidget) w;
                FilterDimensionForDrill f4Drill = widget.getFilter4Drill();
                if (f4Drill instanceof FilterTargetForDrill) {
                    FilterTargetForDrill f4TargetDrill = (FilterTargetForDrill) f4Drill;
                    BISumaryTarget t = CubeEngineUtils.findDimensionByName((f4TargetDrill).getTargetName(), sumaryWidget.getTargets());
                    if (t instanceof BIDimensionTarget) {
                        BIDimensionTarget target = (BIDimensionTarget) t;
                        gvi = CubeIndexManager.getInstance().getTargetFilterIndex(info, sumaryWidget.getDimensions(), target, table,
                                new BITargetBind(widget, widget_name, target.getName()),
                                new BITargetBind(widget, widget_name, null), sessionID);
                        if (gvi == null) {
                            gvi = tableIndex.getAllShowIndex();
                        }
                    } else {
                        gvi = CubeIndexManager.getInstance().getDimensionFilterIndex(info, sumaryWidget.getDimensions(), table,
                                new BITargetBind(widget, widget_name, null),
                                new BITargetBind(widget, widget_name, null),
                                sessionID);
                    }
                } else {
                    gvi = CubeIndexManager.getInstance().getDimensionFilterIndex(info, sumaryWidget.getDimensions(), table,
                            new BITargetBind(widget, widget_name, null),
                            new BITargetBind(widget, widget_name, null),
                            sessionID);
                }
            } else {
                // A parent that is not a summary widget returns the session filter directly, so
                // the dimension and target filters below are not applied.
                return info.createFilterGvi(table);
            }
        }
        // Each dimension's filter index and then each target filter's index is ANDed in; a null
        // index adds no restriction.
        int len = otherDimension.length;
        for (int i = 0; i < len; i++) {
            GroupValueIndex tempIndex = otherDimension[i].createFilterIndex(table);
            if (tempIndex != null) {
                gvi = gvi.AND(tempIndex);
            }
        }
        Iterator it = widget.getTargetFilterMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TargetFilter tf = (TargetFilter) entry.getValue();
            GroupValueIndex tempIndex = tf.createFilterIndex(table);
            if (tempIndex != null) {
                gvi = gvi.AND(tempIndex);
            }
        }

        return gvi;
    }

    @Override
    public JSONObject getCubeNode() {
        // Runs the same paging loop as createCellElement, but also collects the shown values as
        // JSON rows under key c. It does not merge cells and does not return the grid. With no
        // page it returns only an empty c array, and on JSONException it prints the trace and
        // returns what was built so far.
        JSONObject jo = new JSONObject();
        JSONArray datasets = new JSONArray();
        try {
            jo.put("c", datasets);
            DetailParas paras;  //参数
            DetailCellInfo info;            //cell存储信息
            BIDesignSessionIDInfo sessionInfo = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
            GroupValueIndex gvi = createDetailViewGvi(sessionInfo, parentWidget, target, sessionInfo.getBIReport());
            info = createCells(gvi);
            if (info != null) {
                paras = createDetailParameters(sessionInfo, gvi);
                DetailTravelIndex travelIndex = new DetailTravelIndex(info);

                //遍历GVI的所有可能
                //这个大循环只要没遍历到查找的那一行就不会停，停了就相当于找到了要显示哪些
                while (travelIndex.rowcount < travelIndex.end_count) {
                    SortBoolenAndIndex b = new SortBoolenAndIndex(true);
                    //有序的记录
                    GroupValueIndex resultGvi = createSortedGVI(gvi, paras.getters, paras.asc, travelIndex.currentCount, b);

                    //没数据了
                    if (resultGvi == null) {
                        break;
                    }
                    travelIndex.lineIndex = -1;
                    //让界面显示的内容有序，只需要遍历一次，按着gvi顺序放入cell中，然后依次取出cell，依次显示在excel中
                    if (b.allSorted) {
                        //全排序的
                        setSortedCells(resultGvi, info, paras, travelIndex, sessionInfo, datasets);
                    } else {
                        setNoneSortedCells(resultGvi, b, info, paras, travelIndex, sessionInfo, datasets);
                    }
                }
            }
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * rowMap key, so plain columns with equal relation lists share one ConnectionRowGetter.
     * Equality and hash also take in the enclosing executor.
     */
    private class RelationKey {
        private BITableRelation[] relation;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            return prime * result + CubeEngineUtils.hashObjects(this.relation);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RelationKey other = (RelationKey) obj;
            if (!ComparatorUtils.equals(getOuterType(), other.getOuterType()))
                return false;
            if (!ComparatorUtils.equals(relation, other.relation))
                return false;
            return true;
        }

        private RelationKey(BITableRelation[] relation) {
            this.relation = relation;
        }

        private DetailExecutor getOuterType() {
            return DetailExecutor.this;
        }

    }

    /**
     * Mutable int holder that can be read, set, incremented by one or increased by a given step.
     */
    private class FinalInteger {
        private int i = 0;

        private FinalInteger() {
        }

        private FinalInteger(int i) {
            this.i = i;
        }

        private void plus() {
            this.i++;
        }

        private void plus(int d) {
            this.i += d;
        }

        private int getI() {
            return i;
        }

        private void setI(int i) {
            this.i = i;
        }
    }

    /**
     * Result flags from createSortedGVI. allSorted means every sort field was applied; otherwise
     * index is the position of the last field that was applied.
     */
    private class SortBoolenAndIndex {
        private int index = 0;
        private boolean allSorted;

        private SortBoolenAndIndex(boolean allSorted) {
            this.allSorted = allSorted;
        }

    }

    /*the parameters of getting values of dimensions*/
    private class DetailParas {
        //分组指标对象
        private CubeIndexGetter[] getters;

        //是否升序
        private boolean[] asc;

        //非计算指标
        private ArrayList<BIDetailTarget> noneCalculateList = new ArrayList<BIDetailTarget>();
        //计算指标
        private ArrayList<BIDetailTarget> calculateList = new ArrayList<BIDetailTarget>();

        //每一行列的对应关系
        private Map rowMap = new HashMap();

        //每个排序字段的分组个数
        private int[] indexs;

        //排序的key
        private DetailSortKey sortKey;

        //显示列对应的维度
        private BIDetailTarget[] dimensions = new BIDetailTarget[DetailExecutor.this.viewDimension.length];

        /**
         * One column key per noneCalculateList entry, at the same index; rows are read through
         * ck[i] and its relation list.
         */
        private ColumnKey[] ck;

        //是否按照group（也就是自定义分组和分组表那里）去创建
        private boolean useGroup;

        //计算器
        private Calculator cal = Calculator.createCalculator();

        /**
         * Each shown column adds the names that createViewDimentions gives for it. Each name is
         * then resolved to a dimension, or to an EmptyDetailDimension when none matches, and
         * sorted into the calculated or plain list.
         */
        private void initCalList() {
            //计算指标和非计算指标分开整理
            ArrayList<String> viewDimens = new ArrayList<String>();
            for (int i = 0; i < viewDimension.length; i++) {
                BIDetailTarget view = CubeEngineUtils.findDimensionByName(viewDimension[i], otherDimension);
                if (view != null) {
                    view.createViewDimentions(viewDimens, otherDimension);
                }
            }
            for (int i = 0; i < viewDimens.size(); i++) {
                BIDetailTarget view = CubeEngineUtils.findDimensionByName(viewDimens.get(i), otherDimension);
                if (view == null) {
                    view = new EmptyDetailDimension(viewDimens.get(i));
                }
                if (view.isCalculateTarget()) {
                    this.calculateList.add(view);
                } else {
                    this.noneCalculateList.add(view);
                }
            }
        }

        /**
         * @param gvi 所有可以遍历的
         */
        private void init(GroupValueIndex gvi) {
            //初始化计算指标和非计算指标
            this.initCalList();
            //非计算指标对应的列键
            ck = new ColumnKey[noneCalculateList.size()];
            // The connection is built from the path getProperRelation chose, but it is keyed by
            // the column key's own relation list, so the first column with a given key decides
            // that key's connection.
            for (int i = 0; i < noneCalculateList.size(); i++) {
                ck[i] = noneCalculateList.get(i).createSumaryKey();
                BITableRelation[][] relations = CubeEngineUtils.getRelationPathsBetween(target, noneCalculateList.get(i).getTable());
                BITableRelation[] relation = new BITableRelation[0];
                if (relations != null && relations[0] != null) {
                    //图层的字段到主图层有路径，选择一条正确的路径
                    relation = getProperRelation(relations);
                }
                BITableRelation[] next = ck[i].getRelationList(target);
                RelationKey key = new RelationKey(next);
                if (rowMap.get(key) == null) { //相同关系路径只建一次连接
                    rowMap.put(key, new ConnectionRowGetter(creatDirectTableConnection(relation)));
                }
            }
            // dimensions follows viewDimension's order, and a missing name becomes an empty
            // dimension rather than null.
            for (int i = 0; i < viewDimension.length; i++) {
                dimensions[i] = CubeEngineUtils.findDimensionByName(viewDimension[i], otherDimension);
                if (dimensions[i] == null) {
                    //找不到的字段用空维度代替
                    dimensions[i] = new EmptyDetailDimension(viewDimension[i]);
                }
            }
            // dimensions[0] exists because createCells returns null when no column is shown, and
            // both callers run init only after createCells succeeded.
            useGroup = dimensions[0].useGroup();
            for (int i = (useGroup ? 1 : 0); i < dimensions.length; i++) {
                dimensions[i].clearGroup();//分组只保留在第一列
            }
            sortKey = createSortKey(gvi, (useGroup ? dimensions[0] : null));
            //更新sortKey之后才能获取.
            LinkedHashMap<String, Integer> sorts = sortKey.getSortMap();
            this.getters = new CubeIndexGetter[sorts.size()];
            // sortTargets is replaced by the filtered sort names in sort-map order;
            // DetailSortCompactor compares rows by this list.
            DetailExecutor.this.sortTargets = sorts.keySet().toArray(new String[sorts.size()]);
            this.indexs = new int[sorts.size()];
            this.asc = new boolean[sorts.size()];
            Set<Map.Entry<String, Integer>> entrys = sorts.entrySet();
            int i = 0;
            for (Map.Entry<String, Integer> entry : entrys) {
                // Per sort field: its group getter, its group count (which seeds a new traveller),
                // and ascending when the sort type is 0.
                this.getters[i] = getIndexGetter(entry.getKey());
                this.indexs[i] = getters[i].size();
                this.asc[i] = entry.getValue() == 0;
                i++;
            }
        }
    }

    /**
     * 遍历过程中的行计数和位置
     */
    private class DetailTravelIndex {
        /**
         * Page and line of the saved traversal position the walk starts from.
         */
        private int index_page;
        //在pageInde中配置的是第一页的第几行。
        private int index_line;
        //在遍历过程中
        //0->start_count
        //max(0,start_count)->(max(0,start_count)+len); 多余的row不会被使用
        private int start_count;
        private int end_count;
        //currentCount表示实际存在的
        private int currentCount;
        private int lineIndex;
        private int rowcount;

        private DetailTravelIndex(DetailCellInfo info) {
            this.index_page = DetailExecutor.this.index.getPage();
            this.index_line = DetailExecutor.this.index.getLineIndex();
            this.start_count = index_line + (DetailExecutor.this.page - index_page) * info.pageSize;
            // Exclusive end of the page window: start_count plus the rows this page holds.
            this.end_count = start_count + info.maxRow;
            this.currentCount = 0;
            this.lineIndex = -1;
            // rowcount and lineIndex start at -1, so the first row visited is position 0.
            this.rowcount = -1;
        }
    }

    /**
     * 返回每一个列的CBCellelement-value和最大行数.
     */
    private class DetailCellInfo {
        /**
         * 最后存放的地方
         */
        private CBCell[][] cells;
        /**
         * 一页的个数
         */
        private int pageSize;
        /**
         * 该页一共多少行
         */
        private int maxRow;
    }

    /**
     * Orders buffered rows by sortTargets in turn, applying each target's comparator to the value
     * in that target's shown column. Ties fall to the main-table row stored in the last slot.
     */
    private class DetailSortCompactor implements Comparator<DetailRow> {
        @Override
        public int compare(DetailRow row1, DetailRow row2) {
            int times = 0;
            // 比较sortTargets
            while (times < sortTargets.length) {
                BIDetailTarget target = CubeEngineUtils.findDimensionByName(sortTargets[times], DetailExecutor.this.otherDimension);
                if (target != null) {
                    // sortTargets holds only shown fields after createSortKey, so the column index
                    // is found.
                    int index = ArrayUtils.indexOf(DetailExecutor.this.viewDimension, sortTargets[times]);
                    int initialCompare = 0;
                    // A target without a comparator counts as equal on that field.
                    if (target.createCompactor() != null) {
                        initialCompare = target.createCompactor().compare(row1.values[index], row2.values[index]);
                    }
                    if (initialCompare != 0) {
                        return initialCompare;
                    }
                }
                times++;
            }
            //如果没有排序指标或者对象就按照objects的最后一个值作为指标排序，objects的最后一个值即为原页面顺序
            return (Integer) row1.values[row1.values.length - 1] - (Integer) row2.values[row2.values.length - 1];
        }

        /**
         * Affects only comparator equality, never row ordering.
         */
        @Override
        public boolean equals(Object o) {
            return false;
        }
    }

    /**
     * Shown values in viewDimension order, followed by the main-table row.
     */
    private class DetailRow {
        private Object[] values;

        private DetailRow(Object[] values) {
            this.values = values;
        }
    }
}
