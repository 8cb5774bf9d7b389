/*
 * Starts HostServer on a free port with the third-party service registered, over an env folder
 * holding one account. Through real HTTP GETs it checks that create_session returns an ID that
 * SessionDealWith knows, and that close_session removes it. stop shuts the server down after each
 * test.
 */
package com.fr.bi.web.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fr.json.JSONObject;
import com.fr.web.core.HostServer;
import com.fr.web.core.SessionDealWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIThirdPartyServiceTest {

    @Rule
    public TemporaryFolder env = new TemporaryFolder();
    private int port;

    @Before
    public void start() throws Exception {
        // bi.env is set before the accounts file and the server exist, so the service sees this
        // folder when it starts.
        System.setProperty("bi.env", env.getRoot().getPath());
        Files.write(new File(env.newFolder("resources"), "fs_accounts.json").toPath(),
                "{\"users\":[{\"id\":1,\"username\":\"anna\",\"password\":\"s3cret\"}]}".getBytes("UTF-8"));
        HostServer.register(new BIThirdPartyService());
        // Port 0 asks for any free port; start returns the port it bound, which get uses.
        port = HostServer.start(0);
    }

    @After
    public void stop() throws Exception {
        HostServer.stop();
    }

    @Test
    public void aCreatedSessionLivesUntilItIsClosed() throws Exception {
        String id = new JSONObject(get("cmd=create_session&fsusername=anna&fspassword=s3cret")).getString("sessionID");
        assertTrue(SessionDealWith.hasSessionID(id));
        get("cmd=close_session&sessionID=" + id + "&fsusername=anna&fspassword=s3cret");
        assertFalse(SessionDealWith.hasSessionID(id));
    }

    private String get(String query) throws Exception {
        // op picks the service and cmd the command; the query is appended unencoded, so values
        // must already be URL-safe.
        InputStream in = new URL("http://127.0.0.1:" + port + "/bi?op=fr_bi_third&" + query).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; it would also stop on 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }
}
