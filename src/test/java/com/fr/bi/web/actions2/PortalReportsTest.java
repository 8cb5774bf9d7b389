/*
 * Checks that a report saved through the design service under anna's session is listed for her
 * with its name and edit flag, that she can rename it, and that admin's list stays empty. The test
 * points the web env at a fresh folder, logs anna in, makes a session id, saves the report and
 * then calls the portal actions directly.
 */
package com.fr.bi.web.actions2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.web.WebRequests;
import com.fr.bi.web.actions.BiDesignService;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.SessionDealWith;

import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The portal's report commands, called behind the portal's edition check.
 */
public class PortalReportsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs one session-less portal command with the given name/value parameters and returns
     * everything it wrote to the response as a string.
     */
    private static String call(ActionNoSessionCMD cmd, HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        cmd.actionCMD(WebRequests.request(session, nameValues), WebRequests.response(out));
        return out.toString();
    }

    @Test
    public void savedReportIsListedAndRenamedForItsOwnerOnly() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession anna = WebRequests.login("anna");
        StringWriter out = new StringWriter();
        // The design service's process call takes a session id, so one is made for anna's request
        // before the report is saved.
        String sessionID = SessionDealWith.generateSessionID(WebRequests.request(anna), WebRequests.response(out), new BIWeblet());
        new BiDesignService().process(WebRequests.request(anna, "cmd", "module_addbireport", "reportName", "sales", "reportConfig", "{}"),
                WebRequests.response(out), "fr_bi_design", sessionID);
        // The save command answers with the new report's id only. The comparison below with
        // String.valueOf(getLong("id")) holds only if the writer has nothing else in it.
        String id = out.toString();

        JSONArray mine = new JSONArray(call(new GetMyReportsAction(), anna));
        assertEquals(1, mine.length());
        JSONObject node = mine.getJSONObject(0);
        assertEquals(id, String.valueOf(node.getLong("id")));
        assertEquals("sales", node.getString("text"));
        // bi_edit is true here because anna owns the listed report.
        assertTrue(node.getBoolean("bi_edit"));

        call(new RenameReportAction(), anna, "id", id, "new_name", "sales 2015");
        assertEquals("sales 2015", new JSONArray(call(new GetMyReportsAction(), anna)).getJSONObject(0).getString("text"));
        // A second user gets the literal empty array "[]", so the list holds only reports the
        // caller owns.
        assertEquals("[]", call(new GetMyReportsAction(), WebRequests.login("admin")));
    }
}
