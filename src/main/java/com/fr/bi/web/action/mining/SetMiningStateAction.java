/*
 * Handles "set_session_mining_state" by setting the session's mining-previewed flag from the
 * "isPreviewed" parameter. SaveMiningAction reads this flag to choose between the session's stream
 * and a new empty one.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.json.JSONException;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetMiningStateAction extends BaseDesignAction {

    private static String SET_MINING_STATE_CMD = "set_session_mining_state";
    @Override
    public String getCMD() {
        return SET_MINING_STATE_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws JSONException {
        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        String isPreviewed = WebUtils.getHTTPRequestParameter(req,"isPreviewed");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value clears the flag.
        sessionIDInfor.setMiningPreviewed(Boolean.parseBoolean(isPreviewed));

    }

}
