/*
 * Starts the BI module against a throwaway env folder and checks its services over real HTTP on
 * the loopback address. The one-time setup writes an account file and a business package file,
 * points bi.env at the folder, initialises the module and starts the host server on a free port.
 * Both tests log in first through fs_login, because the static session cookie that open keeps
 * carries that login into the later requests. The second test builds a real HSQLDB table, links
 * it, adds it to the package, waits for the cube and reads sums back through load_data.
 */
package com.fr.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fr.base.TableData;
import com.fr.general.data.DataModel;
import com.fr.web.core.HostServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the module through BIStart on a loopback port and sends HTTP requests to its services.
 */
public class BIStartTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Matches the single user written to fs_accounts.json; a wrong password gives ERROR_LOGIN.
     */
    private static final String ACCOUNT = "fsusername=admin&fspassword=pw";
    /**
     * Ends with "?", so each query string is simply appended.
     */
    private static String base;
    /**
     * Only the name=value part of the last JSESSIONID cookie is kept, and it is shared across
     * requests and tests.
     */
    private static String cookie;

    @BeforeClass
    public static void start() throws Exception {
        File resources = new File(folder.getRoot(), "resources");
        resources.mkdirs();
        Files.write(new File(resources, "fs_accounts.json").toPath(), "{\"users\":[{\"id\":-999,\"username\":\"admin\",\"password\":\"pw\"}]}".getBytes("UTF-8"));
        // no command of the module makes an empty business package: the env file holds one
        Files.write(new File(resources, "bi_busipack.xml").toPath(), "<BIBusiPackManager><lastest><BIBusiPack name=\"sales\"/></lastest></BIBusiPackManager>".getBytes("UTF-8"));
        // Must be set before BIStart.init so the module reads its resources from the temporary
        // folder.
        System.setProperty("bi.env", folder.getRoot().getPath());
        BIStart.init();
        // Port 0 leaves the choice of a free port to the server, and the port it returns builds
        // the base URL.
        base = "http://127.0.0.1:" + HostServer.start(0) + HostServer.SERVLET_URL + "?";
    }

    @AfterClass
    public static void stop() throws Exception {
        HostServer.stop();
    }

    private static HttpURLConnection open(String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // Reading a header sends the request, so the cookie property has to be set above it; only
        // a new JSESSIONID replaces the stored cookie.
        String set = c.getHeaderField("Set-Cookie");
        if (set != null && set.startsWith("JSESSIONID=")) {
            cookie = set.split(";")[0];
        }
        return c;
    }

    private static String text(String query) throws IOException {
        HttpURLConnection c = open(query);
        // Error statuses of 400 and up have their body on the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes the whole body one token; an empty body gives just the status and
        // a space, such as "200 ".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return c.getResponseCode() + " " + (scanner.hasNext() ? scanner.next() : "");
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void eachServiceAnswers() throws Exception {
        // Logging in first puts the admin session in the cookie, which the configure request below
        // relies on.
        assertEquals("200 OK", text("op=fs_login&" + ACCOUNT));
        assertTrue(text("op=fr_bi_configure&cmd=get_all_business_packages").startsWith("200 [{\"package_name\":\"sales\""));
        // fr_bi_third takes the account from the URL on each request, so it answers true or
        // ERROR_LOGIN without the cookie login.
        assertEquals("200 true", text("op=fr_bi_third&cmd=test_connection&" + ACCOUNT));
        assertEquals("200 ERROR_LOGIN", text("op=fr_bi_third&cmd=test_connection&fsusername=admin&fspassword=x"));
        assertTrue(text("op=fbi").contains("RegistEditionException"));
        // no licence: the analysis pane gives the host's licence form
        assertTrue(text("op=fr_bi_dezi&cmd=init_dezi_pane").contains("/com/fr/web/tpl/lic.frm"));
        assertTrue(text("op=fr_bi_design&cmd=get_style_preview").contains("\"hasLic\":false"));
        // Pulls the digits of sessionID out of the JSON answer for the next request.
        String session = text("op=fr_bi_third&cmd=create_session&" + ACCOUNT).replaceAll(".*\"sessionID\":\"(\\d+)\".*", "$1");
        assertTrue(text("op=fr_bi&cmd=bi_content&reportIndex=0&sessionID=" + session).startsWith("200 <div class=\"sheet-container\""));
    }

    @Test
    public void tryOutQueriesTheCubeOfATable() throws Exception {
        // Named in-memory database; the data link below uses the same URL, so the module reads
        // these rows.
        Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:bistart", "SA", "");
        Statement s = db.createStatement();
        s.execute("CREATE TABLE SALES (ID INT PRIMARY KEY, REGION VARCHAR(20), AMOUNT INT)");
        // Expected sums per region: north 10 + 5 = 15, south 20, east 7.
        s.execute("INSERT INTO SALES VALUES (1,'north',10),(2,'south',20),(3,'north',5),(4,'east',7)");
        File env = folder.getRoot();
        assertEquals("200 OK", text("op=fs_login&" + ACCOUNT));
        // The command name is spelled as the server expects; instead of the answer, the saved
        // datasource.xml is checked for the URL.
        text("op=fr_bi_configure&cmd=updata_data_link&oldName=shop&linkData="
                + enc("{\"name\":\"shop\",\"driver\":\"org.hsqldb.jdbcDriver\",\"url\":\"jdbc:hsqldb:mem:bistart\",\"user\":\"SA\",\"password\":\"\"}"));
        assertTrue(new String(Files.readAllBytes(new File(env, "resources/datasource.xml").toPath()), "UTF-8").contains("jdbc:hsqldb:mem:bistart"));
        assertEquals("200 ok", text("op=fr_bi_configure&cmd=update_tables_in_package&option=addAll&package_name=sales&tables="
                + enc("[{\"connection_name\":\"shop\",\"tables\":[{\"table_name\":\"SALES\",\"schema_name\":\"PUBLIC\"}]}]")));
        assertTrue(new String(Files.readAllBytes(new File(env, "resources/bi_busipack.xml").toPath()), "UTF-8").contains("table_name=\"SALES\""));

        text("op=fr_bi_configure&cmd=get_cube_generate_statue&add=true");
        File cube = new File(env, "cubes/shop/PUBLIC/SALES/main.fcube");
        // Polls at most 200 times, 100 ms apart (about 20 seconds), until the cube file exists and
        // the status says no build is running.
        for (int i = 0; i < 200 && !(cube.exists() && text("op=fr_bi_configure&cmd=check_cube_status").equals("200 {\"status\":false}")); i++) {
            Thread.sleep(100);
        }
        assertTrue(cube.exists());

        String session = text("op=fr_bi_third&cmd=create_session&" + ACCOUNT).replaceAll(".*\"sessionID\":\"(\\d+)\".*", "$1");
        // Shared JSON prefix for dimension and target; each use appends the field name and closes
        // both objects with "}}".
        String field = "\"statistics_element\":{\"connection_name\":\"shop\",\"schema_name\":\"PUBLIC\",\"table_name\":\"SALES\",\"field_name\":";
        // condition=%7B%7D is {} URL-encoded; load_data answers with a serialized TableData rather
        // than text.
        HttpURLConnection c = open("op=fr_bi_third&cmd=load_data&page=0&condition=%7B%7D&" + ACCOUNT + "&sessionID=" + session
                + "&dimensions=" + enc("[{\"name\":\"region\",\"type\":1," + field + "\"REGION\"}}]")
                + "&targets=" + enc("[{\"name\":\"amount\",\"summary_type\":\"sum\"," + field + "\"AMOUNT\"}}]"));
        DataModel rows = ((TableData) new ObjectInputStream(c.getInputStream()).readObject()).createDataModel(null);
        StringBuilder got = new StringBuilder();
        // Column 0 holds the region and column 1 the summed amount.
        for (int r = 0; rows.hasRow(r); r++) {
            got.append(rows.getValueAt(r, 0)).append('=').append(rows.getValueAt(r, 1)).append(' ');
        }
        // Rows come back sorted by region, and sums arrive as doubles: east 7.0, north 15.0, south
        // 20.0.
        assertEquals("east=7.0 north=15.0 south=20.0 ", got.toString());
        // SHUTDOWN drops the in-memory database so nothing of it outlives the test.
        s.execute("SHUTDOWN");
    }
}
