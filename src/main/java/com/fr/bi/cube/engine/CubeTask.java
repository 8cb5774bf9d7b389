/*
 * Contract for a cube task: a unique id, a numeric type, start and end hooks, and a JSON form.
 */
package com.fr.bi.cube.engine;

import com.fr.json.JSONCreator;

public interface CubeTask extends JSONCreator {
    /**
     * 获取任务的唯一的标签
     */
    String getUUID();
    /**
     * 获取任务的类型
     */
    int getTaskType();

    /**
     * 任务执行开始的时候，需要做的事情
     */
    void start();

    /**
     * 任务执行结束时，需要做的事情
     */
    void end();
}
