/*
 * Tests report sharing between two logged-in users. Each test points the web env at its own
 * temporary folder, saves reports through the design service (see save) and calls the actions with
 * the sessions of the sharer and the receiver. A report shared through ShareReportsToUserAction
 * (encrypted user id plus is_add) or ShareTemplateSaveAction (plain id list) shows up in the
 * receiver's share-to-me list, his mobile shared list and the share-to-me root node, and he can
 * open it. Removing the share with is_add false takes it out again. A user who does not own the
 * report cannot rename it, share it or open it.
 */
package com.fr.bi.web.actions2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.web.WebRequests;
import com.fr.bi.web.action3.MyBiSharedAction;
import com.fr.bi.web.action3.ShareTemplateSaveAction;
import com.fr.bi.web.action3.ShareToMeReportListAction;
import com.fr.bi.web.actions.BiDesignService;
import com.fr.bi.web.fs.BIFSHelper;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.SessionDealWith;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sharing a report from the portal (behind its edition check) and the shared lists of the design service.
 */
public class PortalSharingTest {

    /**
     * Each test gets a new folder and passes its root to useEnv, so reports and shares from one
     * test are not stored where the next one looks.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String call(ActionNoSessionCMD cmd, HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        cmd.actionCMD(WebRequests.request(session, nameValues), WebRequests.response(out));
        return out.toString();
    }

    /**
     * This overload is for commands of type ActionCMD, whose actionCMD takes a third argument,
     * passed as null. Java picks between the two call methods by the declared type of the command.
     */
    private static String call(ActionCMD cmd, HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        cmd.actionCMD(WebRequests.request(session, nameValues), WebRequests.response(out), null);
        return out.toString();
    }

    /**
     * A user id as the share dialog sends it, encrypted with the key the command decrypts with.
     */
    private static String encrypted(long userId) {
        // The id is encoded as its decimal digits: -999 gives the four bytes of "-999".
        byte[] bytes = String.valueOf(userId).getBytes(StandardCharsets.UTF_8);
        byte[] key = "DECRYPT_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats when the id is longer than the key: byte i is XORed with key byte i
            // mod key length.
            bytes[i] ^= key[i % key.length];
        }
        // The command expects the "enc:" prefix in front of the Base64 text of the XORed bytes.
        return "enc:" + Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void reportSharedWithAnotherUserIsInHisSharedListsUntilUnshared() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession anna = WebRequests.login("anna");
        HttpSession admin = WebRequests.login("admin");
        StringWriter out = new StringWriter();
        String sessionID = SessionDealWith.generateSessionID(WebRequests.request(anna), WebRequests.response(out), new BIWeblet());
        new BiDesignService().process(WebRequests.request(anna, "cmd", "module_addbireport", "reportName", "sales", "reportConfig", "{}"),
                WebRequests.response(out), "fr_bi_design", sessionID);
        String id = out.toString();
        // Before any share, the share dialog offers two candidate users for anna's report.
        assertEquals(2, new JSONArray(call(new GetUsersToBeSharedAction(), anna, "templateId", id)).length());

        call(new ShareReportsToUserAction(), anna, "template_id", id, "user_id", encrypted(-999), "is_add", "true");
        JSONArray left = new JSONArray(call(new GetUsersToBeSharedAction(), anna, "templateId", id));
        // The user shared with drops out of the candidates, leaving only the user with id 1.
        assertEquals(1, left.length());
        assertEquals(1L, left.getJSONObject(0).getLong("id"));
        String list = call(new ShareToMeReportListAction(), admin, "callback", "cb");
        // With a callback parameter, the list comes back as JSONP, cb('[...]'). The substring
        // strips the four characters "cb('" at the start and the two characters "')" at the end,
        // leaving the bare JSON array.
        assertEquals("sales", new JSONArray(list.substring("cb('".length(), list.length() - 2)).getJSONObject(0).getString("text"));
        assertEquals(id, String.valueOf(new JSONArray(call(new MyBiSharedAction(), admin, "isMobile", "true")).getJSONObject(0).getLong("id")));
        // The owner's own report does not appear in her share-to-me list.
        assertEquals("[]", call(new ShareToMeReportListAction(), anna));

        call(new ShareReportsToUserAction(), anna, "template_id", id, "user_id", encrypted(-999), "is_add", "false");
        // Calling again with is_add false removes the share, so admin's list is back to "[]".
        assertEquals("[]", call(new ShareToMeReportListAction(), admin));
    }

    @Test
    public void reportSharedWithTheSuperManagerOpensForHimBesideHisOwn() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession anna = WebRequests.login("anna");
        HttpSession admin = WebRequests.login("admin");
        String own = save(admin, "mine");
        String id = save(anna, "sales");
        // Admin saves a report of his own first so that the two ids differ. This checks that
        // opening by id finds the shared report and not just the opener's own.
        assertNotEquals(own, id);
        call(new ShareReportsToUserAction(), anna, "template_id", id, "user_id", encrypted(-999), "is_add", "true");
        // The refusal text is the answer GetBIReportAction gives when the caller may not open the
        // report; any other answer means it opened.
        assertNotEquals("找不到模板！", call(new GetBIReportAction(), admin, "id", id));
    }

    @Test
    public void reportSharedWithAnotherUserIsUnderHisSharedRootNode() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession anna = WebRequests.login("anna");
        String id = save(anna, "sales");
        call(new ShareReportsToUserAction(), anna, "template_id", id, "user_id", encrypted(-999), "is_add", "true");
        // The root nodes arrive as an object whose "nodes" array holds the share-to-me node; the
        // shared reports are in that node's ChildNodes.
        JSONArray nodes = new JSONObject(call(new GetRootNodesAction(), WebRequests.login("admin"))).getJSONArray("nodes");
        // shared stays "" if no node has the share-to-me id, and the assertion below then fails.
        String shared = "";
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getLong("id") == BIFSHelper.SHARE_TO_ME_NODE_ID) {
                shared = nodes.getJSONObject(i).getJSONArray("ChildNodes").getJSONObject(0).getString("text");
            }
        }
        assertEquals("sales", shared);
    }

    @Test
    public void anotherUserCannotRenameShareOrOpenAReportHeDoesNotOwn() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        // Writes the accounts file as two users, anna with id 1 and bob with id 2, before either
        // logs in, so that bob exists and id 2 means him.
        Files.write(new File(folder.getRoot(), "resources/fs_accounts.json").toPath(), ("{\"users\":[{\"id\":1,\"username\":\"anna\",\"password\":\"anna\"},"
                + "{\"id\":2,\"username\":\"bob\",\"password\":\"bob\"}]}").getBytes("UTF-8"));
        HttpSession anna = WebRequests.login("anna");
        HttpSession bob = WebRequests.login("bob");
        String id = save(anna, "sales");
        // Bob tries to rename anna's report; the next line shows her name is unchanged.
        call(new RenameReportAction(), bob, "id", id, "new_name", "bob's");
        assertEquals("sales", new JSONArray(call(new GetMyReportsAction(), anna)).getJSONObject(0).getString("text"));
        // Bob tries to share anna's report with himself by both share commands. His share-to-me
        // list stays empty after each try.
        call(new ShareTemplateSaveAction(), bob, "template_id", id, "user_ids", "[2]");
        assertEquals("[]", call(new ShareToMeReportListAction(), bob));
        call(new ShareReportsToUserAction(), bob, "template_id", id, "user_id", encrypted(2), "is_add", "true");
        assertEquals("[]", call(new ShareToMeReportListAction(), bob));
        assertEquals("找不到模板！", call(new GetBIReportAction(), bob, "id", id));

        // The same ShareTemplateSaveAction call succeeds when the owner makes it, and bob can then
        // open the report.
        call(new ShareTemplateSaveAction(), anna, "template_id", id, "user_ids", "[2]");
        assertNotEquals("找不到模板！", call(new GetBIReportAction(), bob, "id", id));
    }

    /**
     * Saves an empty-config report under the given name for the user and returns its id. It
     * follows the same session-id-then-process order as the first test.
     */
    private static String save(HttpSession user, String name) throws Exception {
        StringWriter out = new StringWriter();
        String sessionID = SessionDealWith.generateSessionID(WebRequests.request(user), WebRequests.response(out), new BIWeblet());
        new BiDesignService().process(WebRequests.request(user, "cmd", "module_addbireport", "reportName", name, "reportConfig", "{}"),
                WebRequests.response(out), "fr_bi_design", sessionID);
        return out.toString();
    }
}
