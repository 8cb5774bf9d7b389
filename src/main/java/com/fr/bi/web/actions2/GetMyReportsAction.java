/*
 * Lists the current user's BI reports as a JSON array, newest first, and gives each entry the same
 * menu list and a bi_edit flag set to true. The menu always holds the refresh item. Users other
 * than the super manager also get a share item, whose reg flag is copied from supportReportShare
 * in FBIOpenEntryService.VTJSONObject when that object is set.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.fs.BIReportNode;
import com.fr.bi.web.fs.BIFSHelper;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMyReportsAction extends ActionNoSessionCMD {
    public GetMyReportsAction() {
        super();
    }

    @Override
    public String getCMD() {
        return "get_my_reports";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long superManagerID = UserControl.getInstance().getSuperManagerID();
        long userId = ServiceUtils.getCurrentUserID(req);
        List<BIReportNode> findSet = UserControl.getInstance().getBIReportNodes(userId);
        // A null list from UserControl becomes an empty one, so the response is [] rather than an
        // error.
        if (findSet == null) {
            findSet = new ArrayList<BIReportNode>();
        }
        sortByLastModifyTime(findSet);
        JSONArray options = new JSONArray();
        Iterator it = findSet.iterator();
        JSONObject job1 = null;
        JSONArray menus = new JSONArray();
        menus.put(BIFSHelper.menu_refresh);
        if (userId != superManagerID) {
            job1 = new JSONObject();
            job1.put("value", BIFSHelper.menu_share);
            if (FBIOpenEntryService.VTJSONObject != null) {
                job1.put("reg", FBIOpenEntryService.VTJSONObject.getBoolean("supportReportShare"));
            }
            menus.put(job1);
        }
        while (it.hasNext()) {
            BIReportNode node = (BIReportNode) it.next();
            JSONObject ob = node.createJSONConfig();
            // The one menus array is put into every entry, so all reports carry the same menu
            // contents.
            ob.put("template_menu", menus);
            ob.put("bi_edit", true);
            options.put(ob);
        }
        WebUtils.printAsJSON(res, options);
    }

    private void sortByLastModifyTime(List lst) {
        Collections.sort(lst, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof BIReportNode && o2 instanceof BIReportNode) {
                    BIReportNode rn1 = (BIReportNode) o1;
                    BIReportNode rn2 = (BIReportNode) o2;
                    // Negating the comparison sorts in descending order. With times 5 and 9,
                    // compare gives a negative value, which becomes positive, so the node with
                    // time 9 goes first.
                    return 0 - ComparatorUtils.compare(rn1.getLastModifyTime(), rn2.getLastModifyTime());
                }
                // Pairs that are not both BIReportNode count as equal and keep their relative
                // order, because Collections.sort is stable.
                return 0;
            }
        });
    }
}
