/*
 * Weblet for BI analysis: createSessionIDInfor opens a BIDesignSessionIDInfo for a user, and
 * dealWeblet later finds that session by the request's sessionID parameter and writes its sheet
 * content.
 */
package com.fr.bi.design.session;

import com.fr.fs.web.service.ServiceUtils;
import com.fr.stable.web.Weblet;
import com.fr.web.core.ReportSession;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BI分析的weblet：建立设计会话，并写出会话中的报表
 */
public class BIWeblet implements Weblet, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when built with the no-argument constructor, which makes createSessionIDInfor ask
	 * ServiceUtils for the logged-in user on each call.
	 */
	private Long userId;

	/**
	 * 用当前登录的用户
	 */
	public BIWeblet() {
	}

	public BIWeblet(long userId) {
		this.userId = Long.valueOf(userId);
	}

	public SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) throws Exception {
		long id = userId == null ? ServiceUtils.getCurrentUserID(req) : userId.longValue();
		return new BIDesignSessionIDInfo(remoteAddress, this, id);
	}

	/**
	 * 写出请求的会话（sessionID）中的报表，每个组件一块
	 */
	public void dealWeblet(HttpServletRequest req, HttpServletResponse res) throws Exception {
		SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(WebUtils.getHTTPRequestParameter(req, "sessionID"));
		// A session that is not a ReportSession, or a null lookup, writes nothing to the response.
		if (sessionIDInfor instanceof ReportSession) {
			((ReportSession) sessionIDInfor).writeSheetContent(req, res);
		}
	}
}
