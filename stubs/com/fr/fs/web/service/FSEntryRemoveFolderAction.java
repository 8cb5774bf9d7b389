// Stand-in for the host platform: deletes the directory folder named by the request's folderId.
package com.fr.fs.web.service;

import com.fr.fs.control.EntryControl;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FSEntryRemoveFolderAction extends ActionNoSessionCMD {

    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long folderId = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "folderId"));
        if (!UserControl.getInstance().hasEntryPrivilege(ServiceUtils.getCurrentUserID(req), 0, folderId)) {
            throw new NoPrivilegeException();
        }
        EntryControl.getInstance().deleteEntry(0, folderId);
    }
}
