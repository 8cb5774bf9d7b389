/*
 * Builds an animated GIF file frame by frame with the JDK's ImageIO GIF writer. Calls go in order:
 * start opens the file and a write sequence, setDelay and setRepeat set values that later addFrame
 * calls put into each frame's metadata, and finish ends the sequence and closes the file. The
 * writer field doubles as the open flag: addFrame and finish return false while it is null, before
 * start succeeds or after finish.
 */
package com.fr.bi.web.fs;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * 把若干帧写成一个GIF动画（JDK的GIF写出器）
 */
public class AnimatedGifEncoder {
    /**
     * Name of the native GIF image metadata format, used both to read the default tree and to
     * write it back.
     */
    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    private ImageWriter writer;
    private ImageOutputStream out;
    private int delay = 0;
    private int repeat = -1;

    /**
     * 开始写文件
     *
     * @param file 文件路径
     * @return 是否成功
     */
    public boolean start(String file) {
        try {
            File f = new File(file);
            f.delete();
            // Any old file at the path is deleted first, so the stream writes a new file.
            out = ImageIO.createImageOutputStream(f);
            // With no GIF writer installed, next() throws and start returns false.
            writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param ms 帧间隔（毫秒）
     */
    public void setDelay(int ms) {
        // GIF delay times count hundredths of a second, so milliseconds are divided by 10 and
        // rounded: 125 ms gives 12.5, stored as 13.
        delay = Math.round(ms / 10.0f);
    }

    /**
     * @param iter 循环次数，0为一直循环，小于0不循环
     */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * 加一帧
     */
    public boolean addFrame(BufferedImage image) {
        if (writer == null || image == null) {
            return false;
        }
        try {
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);
            IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
            gce.setAttribute("disposalMethod", "none");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("delayTime", String.valueOf(delay));
            gce.setAttribute("transparentColorIndex", "0");
            root.appendChild(gce);
            // The NETSCAPE2.0 loop extension is added only when repeat is 0 or more, so the
            // default -1 leaves it out.
            if (repeat >= 0) {
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                // Sub-block 1 followed by the loop count as a 16-bit little-endian number: repeat
                // 300 gives the bytes 1, 44, 1.
                app.setUserObject(new byte[]{1, (byte) (repeat & 0xFF), (byte) ((repeat >> 8) & 0xFF)});
                apps.appendChild(app);
                root.appendChild(apps);
            }
            meta.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 结束并关闭文件
     */
    public boolean finish() {
        if (writer == null) {
            return false;
        }
        try {
            // Ending the sequence before closing lets the writer finish the file while the stream
            // is still open.
            writer.endWriteSequence();
            out.close();
            writer.dispose();
            return true;
        } catch (Exception e) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
            writer.dispose();
            return false;
        } finally {
            // Cleared whether finishing worked or not, so later addFrame or finish calls return
            // false.
            writer = null;
        }
    }
}
