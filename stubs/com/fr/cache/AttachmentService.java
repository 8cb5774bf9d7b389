// Stand-in for the host platform: the upload of an attachment (op fs_attach): the POST body is the
// file, the parameter filename its name; it is put into AttachmentSource and its id is answered.
package com.fr.cache;

import com.fr.json.JSONObject;
import com.fr.stable.fun.Service;
import com.fr.web.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachmentService implements Service {

    public String actionOP() {
        return "fs_attach";
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = req.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String filename = WebUtils.getHTTPRequestParameter(req, "filename");
        AttachmentSource.putAttachment(id, new Attachment(id, "file", filename, out.toByteArray()));
        WebUtils.printAsJSON(res, new JSONObject().put("attach_id", id).put("filename", filename));
    }
}
