/*
 * Answers the get_create_list_name command with a JSON array of report names, built from the
 * system report nodes followed by every node the report DAO lists.
 */
package com.fr.bi.web.action3;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateListNameAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        List<BIReportNode> sysList = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodes();
        List<BIReportNode> nodes = FSConfig.getInstance().getControl().getBIReportDAO().listAll();
        // Either source may return null and is then skipped. Names found in both lists are not
        // merged, so the same name can appear twice.
        List<BIReportNode> allList = new ArrayList<BIReportNode>();
        if (sysList!= null) {
            allList.addAll(sysList);
        }
        if (nodes!= null){
            allList.addAll(nodes);
        }
        JSONArray ja = new JSONArray();
        // Names are written in list order, one array element per node.
        for (BIReportNode node : allList) {
            String name = node.getReportName();
            ja.put(name);
        }
        WebUtils.printAsJSON(res, ja);
    }

    @Override
    public String getCMD() {
        return "get_create_list_name";
    }
}
