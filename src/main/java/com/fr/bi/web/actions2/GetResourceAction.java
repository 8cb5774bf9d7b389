/*
 * Streams a JPEG icon named by the id parameter from the resources/icons folder under the current
 * environment path, decoding it and re-encoding it through ImageIO.
 */
package com.fr.bi.web.actions2;

import com.fr.base.FRContext;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetResourceAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_resource";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        // id 只能是文件名，不允许跳出 icons 目录
        if (id != null && (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.contains(".."))) {
            return;
        }
        // For example, an id of logo resolves to the environment path followed by
        // resources/icons/logo.jpg.
        String templatePath = FRContext.getCurrentEnv().getPath() + File.separator + "resources" + File.separator + "icons";
        String f = templatePath + File.separator + id + ".jpg";
        File iconFile = new File(f);
        // A missing file, or one that ImageIO cannot decode (read returns null), gives an empty
        // response with no error.
        if (iconFile.exists()) {
            BufferedImage image = ImageIO.read(iconFile);
            if (image != null) {
                ImageIO.write(image, "jpg", res.getOutputStream());
            }
        }
    }
}
