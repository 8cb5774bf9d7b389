/*
 * Drives the configure service's data link commands directly, using proxied requests and responses
 * from WebRequests. A session that has not logged in is redirected. A logged-in user can add,
 * list, edit, test and rename links, and the links persist in the env folder's files. Each call
 * builds a fresh request and response and returns all that was written.
 */
package com.fr.bi.web.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fr.bi.web.WebRequests;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONArray;

import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIConfigureServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String call(HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        new BIConfigureService().process(WebRequests.request(session, nameValues), WebRequests.response(out), "fr_bi_configure", null);
        return out.toString();
    }

    private static String link(String name, String url) {
        // HSQLDB in-memory URLs with user SA and an empty password, so no database server is
        // needed.
        return "{\"name\":\"" + name + "\",\"driver\":\"org.hsqldb.jdbc.JDBCDriver\",\"url\":\"" + url + "\",\"user\":\"SA\",\"password\":\"\"}";
    }

    @Test
    public void dataLinksAreSavedAndTestedOnlyAfterLogin() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        String refused = call(WebRequests.session(), "cmd", "updata_data_link", "linkData", link("db", "jdbc:hsqldb:mem:conf"), "oldName", "");
        // Only the 9-character prefix "redirect:" is compared, since the target follows it.
        assertEquals("redirect:", refused.substring(0, 9));

        HttpSession anna = WebRequests.login("anna");
        assertEquals("[]", call(anna, "cmd", "get_data_link"));
        call(anna, "cmd", "updata_data_link", "linkData", link("db", "jdbc:hsqldb:mem:conf"), "oldName", "");
        // With ifexists=true HSQLDB refuses to create the in-memory database none, so this link's
        // test fails while db's passes.
        call(anna, "cmd", "updata_data_link", "linkData", link("none", "jdbc:hsqldb:mem:none;ifexists=true"), "oldName", "");
        JSONArray links = new JSONArray(call(anna, "cmd", "get_data_link"));
        assertEquals(2, links.length());
        // Listed links leave the password out.
        assertFalse(links.getJSONObject(0).has("password"));
        // an edit sent back from the list, which has no password, keeps the stored one
        call(anna, "cmd", "updata_data_link", "linkData", links.getJSONObject(0).toString(), "oldName", "db");
        assertEquals("", ((JDBCDatabaseConnection) DatasourceManager.getInstance().getConnection("db")).getPassword());
        assertEquals("{\"success\":true}", call(anna, "cmd", "test_data_link_name", "name", "db"));
        assertEquals("{\"success\":false}", call(anna, "cmd", "test_data_link_name", "name", "none"));

        // renamed, then listed again from the env's file
        call(anna, "cmd", "updata_data_link", "linkData", link("none2", "jdbc:hsqldb:mem:none;ifexists=true"), "oldName", "none");
        // An empty env folder lists no links, showing the list is read from the env's files.
        WebRequests.useEnv(folder.newFolder("other"));
        assertEquals("[]", call(WebRequests.login("anna"), "cmd", "get_data_link"));
        WebRequests.useEnv(folder.getRoot());
        // Back on the first folder, the renamed link is read with its new name, still second in
        // the list.
        links = new JSONArray(call(WebRequests.login("anna"), "cmd", "get_data_link"));
        assertEquals(2, links.length());
        assertEquals("none2", links.getJSONObject(1).getString("name"));
    }
}
