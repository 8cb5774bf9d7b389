/*
 * Sorts a JSON array of group names sent by the client and writes the sorted array back for the
 * get_group_name_by_sort command. The elements are copied into a list so Collections.sort can
 * apply one of the shared string comparators, then copied into a new array in sorted order.
 */
package com.fr.bi.web.action3;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 对group name进行排序
 */
public class GroupNameSortAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String group_names = WebUtils.getHTTPRequestParameter(req, "group_names");
        JSONArray jsonArray = new JSONArray(group_names);
        int sort_type = WebUtils.getHTTPRequestIntParameter(req, "sort_type");
        // A sort_type of 1 selects descending order, and any other value, including 0, gives
        // ascending.
        Comparator comparator = sort_type == 1 ? BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC : BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC;

        int size = jsonArray.length();
        List<Object> list = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) {
            list.add(jsonArray.get(i));
        }
        Collections.sort(list, comparator);
        JSONArray ret = new JSONArray();
        for(int i = 0; i < size; i++) {
            ret.put(list.get(i));
        }

        WebUtils.printAsJSON(res, ret);

    }

    @Override
    public String getCMD() {
        return "get_group_name_by_sort";
    }
}
