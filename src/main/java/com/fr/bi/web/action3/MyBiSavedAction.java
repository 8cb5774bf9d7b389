/*
 * Lists the current user's saved BI reports, most recently modified first, each marked isShare
 * false and available true. A mobile request, meaning any isMobile value, gets the bare JSON
 * array. Other requests get the bi_mine.html page with the nodes and an isAdmin flag embedded as
 * JavaScript-encoded JSON.
 */
package com.fr.bi.web.action3;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.CodeUtils;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MyBiSavedAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "my_bi_saved";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String isMobileStr = WebUtils.getHTTPRequestParameter(req, "isMobile");
        long radminid = ServiceUtils.getCurrentUserID(req);
        List<BIReportNode> nodeList = UserControl.getInstance().getBIReportNodes(radminid);
        // A null node list is replaced by an empty one, so the result is an empty array or page
        // rather than a failure.
        if(nodeList==null){
            nodeList = new ArrayList<BIReportNode>();
        }
        sortByModifyTimeDesc(nodeList);
        JSONArray array = new JSONArray();
        for(BIReportNode node:nodeList){
            array.put(node.createJSONConfig().put("isShare", false).put("available", true));
        }
        // Only the presence of isMobile matters; its value, even "false", is never read.
        if(isMobileStr!=null){
            WebUtils.printAsJSON(res, array);
            return;
        }
        JSONObject json=new JSONObject();
        json.put("nodes",array);
        // isAdmin is "true" only for the user ID -999, and it is stored as a string.
        if(radminid == -999){
            json.put("isAdmin","true");
        }else{
            json.put("isAdmin","false");
        }
        Map<String, String> envirmentMap = new HashMap<String, String>();
        // The JSON is JavaScript-encoded before being substituted into the template as bilist.
        envirmentMap.put("bilist", CodeUtils.javascriptEncode(json.toString()));
        WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_mine.html", res, envirmentMap);
        return ;
    }

    private void sortByModifyTimeDesc(List<BIReportNode> nodeList) {
        Collections.sort(nodeList,new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if(o1 instanceof BIReportNode && o2 instanceof BIReportNode){
                    // Negating the comparison gives descending order, so a node modified later
                    // sorts before an earlier one. Pairs that are not both BIReportNode compare as
                    // equal.
                    return 0 - ComparatorUtils.compare(((BIReportNode)o1).getLastModifyTime(),((BIReportNode)o2).getLastModifyTime());
                }
                return 0;
            }
        });
    }
}
