/*
 * Replies to "get_cube_path" with plain text, not JSON. The text is the cube path configured in
 * the business package manager, or, when that path is empty, the current environment's path
 * followed by BIBaseConstant.CUBEINDEX.BASEPATH.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCubePathAction extends AbstractCMDAction {

	@Override
	public String getCMD() {
		return "get_cube_path";
	}

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		WebUtils.printAsString(res, StringUtils.isEmpty(BIInterfaceAdapter.getBIBusiPackManager().getCubePath()) ? FRContext.getCurrentEnv().getPath() + BIBaseConstant.CUBEINDEX.BASEPATH : BIInterfaceAdapter.getBIBusiPackManager().getCubePath());
	}
}
