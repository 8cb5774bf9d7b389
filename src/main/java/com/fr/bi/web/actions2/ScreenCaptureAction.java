/*
 * Serves the thumbnail for a node id. An image stored in FBIConfig wins. Otherwise the three fixed
 * ids -101123, -101124 and -101125 get bundled pictures, a typed id is resolved to a platform
 * entry whose kind selects a screenshot file or an icon, and an untyped id looks up a GIF
 * screenshot. GIF files are copied byte for byte, and anything else is encoded as JPEG at the end.
 */
package com.fr.bi.web.actions2;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.control.EntryControl;
import com.fr.fs.schedule.entry.FolderEntry;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.platform.entry.BIReportEntry;
import com.fr.web.platform.entry.Entry;
import com.fr.web.platform.entry.URLEntry;
import com.fr.web.utils.WebUtils;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScreenCaptureAction extends ActionNoSessionCMD {

    public ScreenCaptureAction() {
    }

    @Override
    public String getCMD() {
        return "get_sc";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        String type = WebUtils.getHTTPRequestParameter(req, "type");
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        // id is parsed as a whole here, so it must be all digits even when type is given, or
        // NumberFormatException is thrown.
        RenderedImage image = FBIConfig.getInstance().getNodeImage(Long.valueOf(id));
        // Default pictures are chosen only when FBIConfig has no image for the parsed id.
        if (image == null) {
            long nodeId = Long.valueOf(id);
            if (nodeId == -101123L) {
                image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_my.jpg");
            } else if (nodeId == -101124L) {
                image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_share2me.jpg");
            } else if (nodeId == -101125L) {
                image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_fav.jpg");
            } else if (type != null) {
                // The type text is a prefix of id: with type 3 and id 342, the entry number is 42.
                nodeId = Long.valueOf(id.substring(type.length()));
                Entry e = EntryControl.getInstance().getEntry(Integer.valueOf(type), nodeId);
                String templatePath = FRContext.getCurrentEnv().getPath() + File.separator + "resources" + File.separator + "screencapture";
                if (e instanceof ReportletEntry) {
                    // 只有普通报表才去取截图
                    String path = ((ReportletEntry) e).getWebletPath();
                    // Screenshots are named by the hash code of the weblet path, which can be
                    // negative and then gives a name such as -12345.jpg.
                    int code = path.hashCode();
                    String f = templatePath + File.separator + code + ".jpg";
                    File iconFile = new File(f);
                    if (iconFile.exists()) {
                        image = ImageIO.read(iconFile);
                    } else {
                        image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_fr.jpg");
                    }
                } else if (e instanceof BIReportEntry) {
                    // 平台BI报表优先使用gif截图，没有时使用默认图标
                    String f = templatePath + File.separator + String.valueOf(((BIReportEntry) e).getReportId() - 999) + ".gif";
                    // The GIF name is reportId minus 999, so report 1005 reads 6.gif. A GIF that
                    // is found is sent directly, and the JPEG step is skipped.
                    File iconFile = new File(f);
                    if (iconFile.exists()) {
                        writeFileToResponse(res, iconFile);
                        return;
                    } else {
                        image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_bi.jpg");
                    }
                } else if (e instanceof FolderEntry) {
                    // 普通目录换个图片表示
                    image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_folder.jpg");
                } else if (e instanceof URLEntry) {
                    // URL换个图标
                    image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_link.jpg");
                }
            } else {
                String templatePath = FRContext.getCurrentEnv().getPath() + File.separator + "resources" + File.separator + "screencapture";
                // Long.valueOf(id) plus the user id is an arithmetic sum, not joined text: id 7
                // with user 3 reads 10.gif.
                String f = templatePath + File.separator + String.valueOf(Long.valueOf(id)
                        + ServiceUtils.getCurrentUserID(req)) + ".gif";
                File iconFile = new File(f);
                if (iconFile.exists()) {
                    writeFileToResponse(res, iconFile);
                    return;
                } else {
                    image = BaseUtils.readImage("/com/fr/bi/web/images/fs/node_bi.jpg");
                }
            }
        }
        // An entry of any other kind leaves image null, and then nothing is written.
        if (image != null) {
            ImageIO.write(image, "jpg", res.getOutputStream());
        }
    }

    /**
     * Copies the file in 4096-byte chunks with the content type image/gif. Closing bOut also
     * closes the response stream, and the finally block closes the file even when a write fails.
     */
    private void writeFileToResponse(HttpServletResponse res, File imgFile) throws IOException {
        FileInputStream in = new FileInputStream(imgFile);
        try {
            res.setContentType("image/gif");
            BufferedInputStream bIn = new BufferedInputStream(in);
            BufferedOutputStream bOut = new BufferedOutputStream(res.getOutputStream());
            byte[] temp = new byte[4096];
            int length = bIn.read(temp);
            while (length != -1) {
                bOut.write(temp, 0, length);
                length = bIn.read(temp);
            }
            bOut.flush();
            bOut.close();
            bIn.close();
        } finally {
            in.close();
        }
    }

}
