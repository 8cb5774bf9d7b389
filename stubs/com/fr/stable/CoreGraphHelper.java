// Stand-in for the host platform: image creation helper.
package com.fr.stable;

import java.awt.Transparency;
import java.awt.image.BufferedImage;

public class CoreGraphHelper {

    public static BufferedImage createBufferedImage(int width, int height, int transparency) {
        return new BufferedImage(width, height, transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    }
}
