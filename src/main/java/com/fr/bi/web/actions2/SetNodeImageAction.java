/*
 * Stores the image parameter in FBIConfig under the numeric node id, for users with the FS title
 * privilege. It writes no response body.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.control.ModuleControl;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetNodeImageAction extends ActionNoSessionCMD {
    public SetNodeImageAction() {
    }

    @Override
    public String getCMD() {
        return "set_node_action";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long currentUserId = ServiceUtils.getCurrentUserID(req);
        if (!ModuleControl.getInstance().hasFSTitlePrivilege(currentUserId)) {
            throw new NoPrivilegeException();
        }
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        String image = WebUtils.getHTTPRequestParameter(req, "image");
        // A non-numeric id throws NumberFormatException before anything is stored; the image text
        // is passed on as received.
        FBIConfig.getInstance().addNodeImage(Long.valueOf(id), image);
    }
}
