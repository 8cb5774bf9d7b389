/*
 * Prints PinyinHelper.getShortPinyin of the name parameter as plain text.
 */
package com.fr.bi.web.action3;

import com.fr.stable.pinyin.PinyinHelper;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PinyinAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "get_single_pystring";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String originString = WebUtils.getHTTPRequestParameter(req, "name");
        // A missing name parameter gives an empty response body instead of an error.
        if(originString!=null) {
            WebUtils.printAsString(res, PinyinHelper.getShortPinyin(originString));
        }

    }
}
