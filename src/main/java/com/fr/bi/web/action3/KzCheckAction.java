/*
 * Handles the kz_check command by calling CubeIndexManager's waitOn with this action as the
 * argument; it reads no parameters and writes no response body.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KzCheckAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        CubeIndexManager.getInstance().waitOn(this);
    }

    @Override
    public String getCMD() {
        return "kz_check";
    }
}
