/*
 * Answers polling for the cube generation state and can first queue a build task when asked. The
 * reply's "type" is 0 while a full task is queued. It is 1 while a check task is queued or when
 * nothing needs updating. Otherwise it is 2, with the number of changed tables in
 * "table_change_count".
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.cube.engine.AllTask;
import com.fr.bi.cube.engine.CheckTask;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CubeGenerateStatusAction extends AbstractCMDAction {


    @Override
    public String getCMD() {
        return "get_cube_generate_statue";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String add = WebUtils.getHTTPRequestParameter(req, "add");
        // new Boolean(add) is true only for "true" in any letter case, so a missing or other value
        // skips queuing.
        if (new Boolean(add)) {
            if (!SingleCubeManager.getInstance().hasAllTask()) {
                // A check task is queued only when some tables need updating and no check task
                // exists yet. Otherwise a full task is added, even when a check task is already
                // present.
                if (CubeEngineUtils.getNeedUpdateCount() != 0 && !SingleCubeManager.getInstance().hasCheckTask()) {
                    SingleCubeManager.getInstance().addTask(new CheckTask());
                } else {
                    SingleCubeManager.getInstance().addTask(new AllTask());
                }

            }
        }
        if (SingleCubeManager.getInstance().hasAllTask()) {
            WebUtils.printAsJSON(res, new JSONObject().put("type", 0));
        } else if (SingleCubeManager.getInstance().hasCheckTask()) {
            WebUtils.printAsJSON(res, new JSONObject().put("type", 1));
        } else {
            // The count is read again because queuing above may have changed the manager's state.
            int tableChangeCount = CubeEngineUtils.getNeedUpdateCount();
            if (tableChangeCount > 0) {
                WebUtils.printAsJSON(res, new JSONObject().put("type", 2).put("table_change_count", tableChangeCount));
            } else {
                WebUtils.printAsJSON(res, new JSONObject().put("type", 1));
            }
        }
    }
}
