/*
 * Removes a queued cube task from the shared cube manager using the "id" request parameter. This
 * method writes nothing to the response.
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveCubeTaskAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "remove_cube_task_by_id";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A missing id is passed on to the manager unchanged.
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        SingleCubeManager.getInstance().removeTask(id);
    }
}
