/*
 * Handles get_all_package for a design session by writing, as a JSON array, every entry that the
 * session's available-package iterator yields, in iterator order. A missing or non-design session
 * gives ERROR_SESSION_TIMEOUT.
 */
package com.fr.bi.web.action;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAllPackageAction implements ActionCMD {
    public GetAllPackageAction() {
    }

    public String getCMD() {
        return "get_all_package";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor info = SessionDealWith.getSessionIDInfor(sessionID);
        if (info != null && info instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo sInfo = (BIDesignSessionIDInfo) info;
            JSONArray packageJarray = new JSONArray();
            Iterator it = sInfo.getAllAvilablePackageIterator();

            // Elements are put as they come, so the array holds whatever objects the iterator
            // returns, and an empty iterator gives an empty array.
            while (it.hasNext()) {
                packageJarray.put(it.next());
            }

            WebUtils.printAsJSON(res, packageJarray);
        } else {
            WebUtils.printAsString(res, "ERROR_SESSION_TIMEOUT");
        }
    }
}
