// Stand-in for the host platform: a session that shows a report.
package com.fr.web.core;

import com.fr.stable.Actor;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ReportSession {

    void writeSheetContent(HttpServletRequest req, HttpServletResponse res) throws Exception;

    Actor getActor();

    File exportTemplateAsImage(HttpServletRequest req);
}
