/*
 * Supplies one level of a tree control's nodes as JSON. The configs parameter gives the columns
 * for the tree's levels, parent_values the values chosen on the path so far, and rank the level
 * number. ColumnValueLister computes the values to show from these and the design session.
 * buildTreeJSON then wraps each value as an unchecked, collapsed node.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.cache.ColumnValueLister;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeDataAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String controlName = WebUtils.getHTTPRequestParameter(req, "control_name");
        String fieldValues = WebUtils.getHTTPRequestParameter(req, "configs");
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        String rank = WebUtils.getHTTPRequestParameter(req, "rank");//第多少级
        BIDesignSessionIDInfo biSession = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        String values = WebUtils.getHTTPRequestParameter(req, "parent_values");
        JSONArray fieldsArray = new JSONArray(fieldValues);
        BIDataColumn[] fieldColumns = new BIDataColumn[fieldsArray.length()];
        for (int i = 0; i < fieldsArray.length(); i++) {
            fieldColumns[i] = new BIDataColumn();
            fieldColumns[i].parseJSON(fieldsArray.getJSONObject(i));
        }
        String[] parentValues = null;
        // A missing parent_values means the top level, which is an empty path.
        if (values == null) {
            parentValues = new String[0];
        } else {
            JSONArray valuesArray = new JSONArray(values);
            parentValues = new String[valuesArray.length()];
            for (int i = 0; i < valuesArray.length(); i++) {
                parentValues[i] = valuesArray.getString(i);
            }
        }
        int levelNumber = 0;
        // A missing rank defaults to level 0; a non-numeric rank makes Integer.parseInt throw
        // NumberFormatException.
        if(rank!=null) {
            levelNumber = Integer.parseInt(rank);
        }
        List<String> showValues = ColumnValueLister.getStringTreeControlShowValues(fieldColumns, parentValues, controlName, biSession, levelNumber);
        // Nodes have children while a column remains below the next level. With 3 columns and 1
        // parent value, 1 + 1 < 3 is true; with 2 parent values, 3 < 3 is false and the nodes are
        // leaves.
        JSONArray treeArray = buildTreeJSON(showValues, id, parentValues.length + 1 < fieldsArray.length());
        WebUtils.printAsJSON(res, treeArray);
    }

    private JSONArray buildTreeJSON(List<String> list, String id, boolean hasChildren) {
        JSONArray treeJSONArray = new JSONArray();
        int valueCount = list.size();
        // An empty value list gives an empty array.
        if (valueCount != 0) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = new JSONObject();
                try {
                    json.put("complete", false);
                    json.put("hasChildren", hasChildren);
                    json.put("checkstate", 0);
                    // Node ids are 1-based positions, prefixed by the parent id and a dash when an
                    // id is given; for example, parent id 2-1 and the third value give 2-1-3.
                    if (id == null) {
                        json.put("id", i + 1);
                    } else {
                        json.put("id", id + "-" + (i + 1));
                    }
                    json.put("isexpand", false);
                    json.put("showcheck", true);
                    json.put("text", list.get(i));
                    json.put("unselectable", false);
                    // text and value both hold the raw value string.
                    json.put("value", list.get(i));
                } catch (JSONException e) {
                    // A JSONException is printed, and the partly filled node is still added.
                    e.printStackTrace();
                }

                treeJSONArray.put(json);
            }
        }
        return treeJSONArray;
    }

    @Override
    public String getCMD() {
        return "get_tree_data";
    }
}
