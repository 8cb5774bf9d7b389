// Stand-in for the host platform: reads images and resources from the classpath.
package com.fr.base;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class BaseUtils {

    /**
     * The image at the classpath path, or null when it is missing or unreadable.
     */
    public static BufferedImage readImage(String path) {
        URL url = BaseUtils.class.getResource(path);
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The resource at the classpath path, or null when it is missing.
     */
    public static InputStream readResource(String path) {
        return BaseUtils.class.getResourceAsStream(path);
    }
}
