/*
 * Handles "update_package_group". It parses the "group" parameter as a JSON array, hands it to the
 * business package manager to update its package groups, saves the manager as a resource, and
 * replies with an empty string.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdatePackageGroupAction extends AbstractCMDAction {
	@Override
	public String getCMD() {
		return "update_package_group";
	}

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		String group = WebUtils.getHTTPRequestParameter(req, "group");
		JSONArray groups = new JSONArray(group);
		BIInterfaceAdapter.getBIBusiPackManager().updatePackGroup(groups);
		// A failed save is logged as a warning and then rethrown, so the empty reply is sent only
		// after the write succeeds. The in-memory group update has already been applied by that
		// point.
		try {
			FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
			} catch (Exception e) {
			FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
			throw e;
		}
		WebUtils.printAsString(res, "");
	}

}
