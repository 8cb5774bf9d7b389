/*
 * Handles set_control_value by turning a control's configuration into target filters and storing
 * them in the design session under the control's name. Mobile requests, marked by a non-empty
 * ismobile, build one filter per statistics element according to the field type. Other requests
 * read the selected value and a column array, and createFilters picks the filter kind from the
 * value's type. Requests without a design session are ignored.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.filter.value.date.DateInRangeFilterValue;
import com.fr.bi.report.data.filter.value.date.DateKeyTargetFilterValue;
import com.fr.bi.report.data.filter.value.number.NumberInRangeFilterValue;
import com.fr.bi.report.data.filter.value.string.StringINFilterValue;
import com.fr.bi.report.data.target.filter.DateFilter;
import com.fr.bi.report.data.target.filter.NumberFilter;
import com.fr.bi.report.data.target.filter.StringFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.data.target.filter.TreeColumnFieldsFilter;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetControlValueAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "set_control_value";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionID);
        if (sessionIDInfor == null || !(sessionIDInfor instanceof BIDesignSessionIDInfo)) {
            return;
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sessionIDInfor;
        String ismobile = WebUtils.getHTTPRequestParameter(req, "ismobile");
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        String json = WebUtils.getHTTPRequestParameter(req, "config");
        if(!StringUtils.isEmpty(ismobile)) {
            // 移动端：按字段类型为每个统计元素建一个过滤器
            JSONObject jo = new JSONObject(json);
            // Without statistics_element there is nothing to filter, so the session is left
            // untouched.
            if (!jo.has("statistics_element")) {
                return;
            }
            List<TargetFilter> filterList = new ArrayList<>();
            final JSONArray jsonArray = jo.getJSONArray("statistics_element");
            final int size = jsonArray.length();
            // field_type: 0 数值, 1 文本, 2 日期
            switch (jo.getInt("field_type")){
                case 0:
                    for(int i=0; i<size; i++){
                        filterList.add(new NumberFilter());
                    }
                    break;
                case 2:
                    for(int i=0; i<size; i++){
                        filterList.add(new DateFilter());
                    }
                    break;
                case 1:
                    for(int i=0; i<size; i++){
                        filterList.add(new StringFilter());
                    }
                    break;
            }
            // A field_type other than 0, 1 or 2, or an empty element array, leaves the list empty,
            // and the stored control value is then not changed.
            if(filterList.size() > 0) {
                for (int i = 0; i < filterList.size(); i++) {
                    // jo is reused: before each parse, its statistics_element is replaced by the
                    // single element i, so filter i sees only its own element. filterList holds
                    // exactly size entries, matching jsonArray.
                    jo.put("statistics_element", jsonArray.get(i));
                    filterList.get(i).parseJSON(jo, ServiceUtils.getCurrentUserID(req));
                }
                info.setControlValue(name, filterList);
            }
        }else {
            // In this branch config holds the column array and value holds the selection, whose
            // type picks the filter kind. A missing type becomes -1, which matches no case, so an
            // empty list is stored.
            String json2 = WebUtils.getHTTPRequestParameter(req, "value");
            JSONObject jo = new JSONObject(json2);
            JSONArray tbs = new JSONArray(json);

            int selectType = -1;
            if (jo.has("type")) {
                selectType = jo.getInt("type");
            }

            List<TargetFilter> filterList = createFilters(selectType, tbs, jo, req);

            info.setControlValue(name, filterList);
        }
    }

    /**
     * Parses every column into a ColumnKey first, then creates one filter per key, all sharing a
     * single parsed value object. For example, type 5 with two columns gives two NumberFilters
     * that use the same NumberInRangeFilterValue, one per column key. Type 12 yields a single tree
     * filter covering all columns, and unknown types give an empty list.
     */
    private List<TargetFilter> createFilters(int selectType, JSONArray tables, JSONObject jo, HttpServletRequest req) throws Exception {
        List<TargetFilter> filterList = new ArrayList<TargetFilter>();
        int size = tables.length();
        long userId = ServiceUtils.getCurrentUserID(req);
        ColumnKey[] keyArray = new ColumnKey[size];
        for (int i = 0; i < size; i++) {
            BIDataColumn column = new BIDataColumn();
            column.parseJSON(tables.getJSONObject(i));
            keyArray[i] = column.createColumnKey();
        }
        switch (selectType) {
            // 日期类控件
            case 1:
            case 7:
                DateKeyTargetFilterValue dateFilterValue = new DateKeyTargetFilterValue();
                dateFilterValue.parseJSON(jo, userId);
                // Only for the date cases does an empty column array still yield one filter, with
                // a null column key, so the date value is kept; number and string types then give
                // no filter.
                if(size == 0) {
                    filterList.add(new DateFilter(dateFilterValue, null));
                }
                for (int i = 0; i < size; i++) {
                    filterList.add(new DateFilter(dateFilterValue, keyArray[i]));
                }
                break;
            case 2:
            case 3:
            case 4:
                DateInRangeFilterValue dateInRangeFilterValue = new DateInRangeFilterValue();
                dateInRangeFilterValue.parseJSON(jo, userId);
                for (int i = 0; i < size; i++) {
                    filterList.add(new DateFilter(dateInRangeFilterValue, keyArray[i]));
                }
                if(size == 0) {
                    filterList.add(new DateFilter(dateInRangeFilterValue, null));
                }
                break;
            case 5:
                NumberInRangeFilterValue numberInRangeFilterValue = new NumberInRangeFilterValue();
                numberInRangeFilterValue.parseJSON(jo, userId);
                for (int i = 0; i < size; i++) {
                    filterList.add(new NumberFilter(numberInRangeFilterValue, keyArray[i]));
                }
                break;
            case 6:
                StringINFilterValue stringINFilterValue = new StringINFilterValue();
                stringINFilterValue.parseJSON(jo, userId);
                for (int i = 0; i < size; i++) {
                    filterList.add(new StringFilter(stringINFilterValue, keyArray[i]));
                }
                break;
            case 12:
                filterList.add(createTreeFilter(jo, tables, req));
                break;
            default:
                break;
        }
        return filterList;
    }

    /*
     * 树控件：把字段数组放入 statistics_elements 后整体解析
     */
    private TreeColumnFieldsFilter createTreeFilter(JSONObject jo, JSONArray tables, HttpServletRequest req) throws Exception {
        TreeColumnFieldsFilter treeFilter = new TreeColumnFieldsFilter();
        // The key is written into the caller's jo, next to the selection, before parsing.
        jo.put("statistics_elements", tables);
        treeFilter.parseJSON(jo, ServiceUtils.getCurrentUserID(req));
        return treeFilter;
    }
}
