package com.fr.bi.web.cube.task;

import com.fr.bi.cube.engine.CubeTask;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The cube tasks with their ids (for remove_cube_task_by_id): the last one done, the one running
 * and the queued ones; a task that is not there is left out.
 */
public class GetCubeTasksAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_cube_tasks";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        SingleCubeManager manager = SingleCubeManager.getInstance();
        CubeTask generated = manager.getGeneratedTask();
        CubeTask generating = manager.getGeneratingTask();
        JSONArray waiting = new JSONArray();
        Iterator<CubeTask> it = manager.getWaitingTaskIterator();
        while (it.hasNext()) {
            waiting.put(it.next().createJSON());
        }
        WebUtils.printAsJSON(res, new JSONObject().put("generated", generated == null ? null : generated.createJSON())
                .put("generating", generating == null ? null : generating.createJSON()).put("waiting", waiting));
    }
}
