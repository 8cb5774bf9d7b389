/*
 * Removes a folder through the platform's own folder removal, then drops the node image that
 * FBIConfig keeps for that folder id.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.web.service.FSEntryRemoveFolderAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveFolderAction extends FSEntryRemoveFolderAction {

    public RemoveFolderAction() {
    }

    @Override
    public String getCMD() {
        return "removefolder";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        super.actionCMD(req, res);

        // This runs after the base removal, so a missing or non-numeric folderId throws only once
        // the folder is already gone.
        Long id = Long.valueOf(req.getParameter("folderId"));
        FBIConfig.getInstance().removeNodeImage(id);
    }
}
