/*
 * Calls the portal's no-session actions directly with request and response objects from
 * WebRequests and checks what they write. call returns the text output, picture captures the
 * binary stream and decodes it as an image, and isRed tests the center pixel. The main test walks
 * one session through a failed and a good login, look-and-feel settings, node pictures with a
 * privilege check, a QR code and logout. Two shorter tests cover an added node's picture and a map
 * download.
 */
package com.fr.bi.web.actions2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fr.bi.web.WebRequests;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The portal's entry commands (login, look-and-feel, node pictures, QR code, logout), called behind the portal's edition check.
 */
public class PortalEntryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String call(ActionNoSessionCMD cmd, HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        cmd.actionCMD(WebRequests.request(session, nameValues), WebRequests.response(out));
        return out.toString();
    }

    private static BufferedImage picture(ActionNoSessionCMD cmd, HttpServletRequest req) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The wrapper swaps in an output stream that copies every byte into bytes, so binary
        // replies can be decoded. Text sent through the writer still goes to a discarded
        // StringWriter.
        cmd.actionCMD(req, new HttpServletResponseWrapper(WebRequests.response(new StringWriter())) {
            public ServletOutputStream getOutputStream() {
                return new ServletOutputStream() {
                    public void write(int b) {
                        bytes.write(b);
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setWriteListener(WriteListener listener) {
                    }
                };
            }
        });
        return ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static boolean isRed(BufferedImage image) {
        // Only the center pixel is checked. JPEG compression shifts colours slightly, hence the
        // thresholds instead of an exact red.
        Color c = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
    }

    @Test
    public void loginLookAndFeelNodePicturesQrCodeAndLogout() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession session = WebRequests.session();
        // A wrong password answers with fail true and leaves the session without a user (-1). The
        // right one returns the portal URL and sets user id -999.
        assertTrue(new JSONObject(call(new LoginAction(), session, "fsusername", "admin", "fspassword", "anna")).getBoolean("fail"));
        assertEquals(-1L, ServiceUtils.getCurrentUserID(WebRequests.request(session)));
        assertEquals("/bi?op=fbi", new JSONObject(call(new LoginAction(), session, "fsusername", "admin", "fspassword", "admin")).getString("url"));
        assertEquals(-999L, ServiceUtils.getCurrentUserID(WebRequests.request(session)));

        // The settings go into the shared FBIConfig, so a fresh session's sign-in page and the
        // settings call both show them.
        FBIConfig.getInstance().setLoginTitle4FS("Sales BI");
        FBIConfig.getInstance().setBackgroundColor("#112233");
        FBIConfig.getInstance().setDark(true);
        String page = call(new SignInAction(), WebRequests.session());
        assertTrue(page, page.contains("<title>Sales BI</title>") && page.contains("dark: true, backgroundColor: \"#112233\""));
        JSONObject setting = new JSONObject(call(new GetConfigSettingAction(), session));
        assertEquals("Sales BI", setting.getString("logintitle"));
        assertEquals("#112233", setting.getString("backgroundcolor"));
        assertTrue(setting.getBoolean("dark"));
        assertEquals("默认风格", setting.getString("defaultColor"));

        // an uploaded 400x280 red picture becomes node 42's 200x140 picture
        BufferedImage red = new BufferedImage(400, 280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 400, 280);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(red, "jpg", jpg);
        AttachmentSource.putAttachment("img1", new Attachment("img1", "image", "img1.jpg", jpg.toByteArray()));
        // A non-admin user must get NoPrivilegeException, and the refused call leaves node 42 with
        // no picture id.
        try {
            call(new SetNodeImageAction(), WebRequests.login("anna"), "id", "42", "image", "img1");
            fail();
        } catch (NoPrivilegeException e) {
            assertEquals("", call(new GetNodeImageIdAction(), session, "id", "42"));
        }
        // As admin, the same call stores img1 as node 42's picture.
        call(new SetNodeImageAction(), session, "id", "42", "image", "img1");
        assertEquals("img1", call(new GetNodeImageIdAction(), session, "id", "42"));
        JSONObject mobile = new JSONObject(call(new GetConfigSettingAction(), session, "isMobile", "true"));
        assertEquals(42L, mobile.getJSONArray("nodesimage").getJSONObject(0).getLong("id"));
        BufferedImage icon = picture(new GetResourceAction(), WebRequests.request(session, "id", "img1"));
        // Serving the resource scales 400 × 280 down to 200 × 140, keeping the 10:7 ratio.
        assertTrue(icon.getWidth() == 200 && icon.getHeight() == 140 && isRed(icon));
        // Node 42's screen capture is the red picture, and an id with no picture gives an image
        // that is not red.
        assertTrue(isRed(picture(new ScreenCaptureAction(), WebRequests.request(session, "id", "42"))));
        assertTrue(!isRed(picture(new ScreenCaptureAction(), WebRequests.request(session, "id", "-101123"))));

        // The wrapper fixes the URL and local port that the QR action reads, so the code's content
        // can be asserted.
        HttpServletRequest req = new HttpServletRequestWrapper(WebRequests.request(session)) {
            public StringBuffer getRequestURL() {
                return new StringBuffer("http://bi.example.com:8075/bi");
            }

            public int getLocalPort() {
                return 8075;
            }
        };
        BufferedImage qr = picture(new QrCodeAction(), req);
        assertEquals(280, qr.getWidth());
        // ZXing decodes the image's pixels, and the text is JSON holding the host, port, title and
        // user.
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        JSONObject code = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals("http://bi.example.com", code.getJSONArray("ip").getString(0));
        assertEquals(8075, code.getInt("port"));
        assertEquals("Sales BI", code.getString("name"));
        assertEquals("admin", code.getString("user"));

        // Logout answers with the sign-in URL ending in a parameter value, and the session loses
        // its user.
        assertTrue(call(new LogoutAction(), session).startsWith("/bi?op=fbi&cmd=signin&_="));
        assertEquals(-1L, ServiceUtils.getCurrentUserID(WebRequests.request(session)));
    }

    @Test
    public void pictureOfAnAddedNodeIsFoundUnderItsTreeId() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HttpSession session = WebRequests.login("admin");
        // The tree assigns the node's id, so the test reads it back from the root nodes instead of
        // assuming one.
        call(new AddNodeAction(), session, "nodetype", "7", "image", "img2", "report", "{\"text\":\"bi\",\"reportId\":1000,\"parentId\":-1}");
        String id = new JSONObject(call(new GetRootNodesAction(), session)).getJSONArray("nodes").getJSONObject(0).getString("id");
        assertEquals("img2", call(new GetNodeImageIdAction(), session, "id", id));
    }

    @Test
    public void mapOfTheEnvIsDownloadedByName() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        File category = new File(folder.getRoot(), "resources/maps/china");
        category.mkdirs();
        // Maps live in category folders under resources/maps. The download finds sales.json by
        // name alone and adds that name to the returned JSON.
        Files.write(new File(category, "sales.json").toPath(), "{\"areas\":[{\"name\":\"north\"}]}".getBytes("UTF-8"));
        assertEquals("{\"areas\":[{\"name\":\"north\"}],\"name\":\"sales\"}", call(new DownloadMapDataAction(), WebRequests.login("admin"), "mapName", "sales"));
    }
}
