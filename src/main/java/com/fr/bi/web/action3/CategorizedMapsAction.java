/*
 * Answers the get_all_categoried_maps command by writing the map helper's categorized-maps JSON to
 * the response, using no request parameters or session data.
 */
package com.fr.bi.web.action3;

import com.fr.base.MapXMLHelper;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategorizedMapsAction extends BaseDesignAction {

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		WebUtils.printAsJSON(res, MapXMLHelper.getInstance().asJsonOfCategoriedMaps());
	}

	@Override
	public String getCMD() {

		return "get_all_categoried_maps";
	}

}
