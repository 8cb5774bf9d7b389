/*
 * Checks that FBIConfig settings survive a save and reload through the env folder. The test writes
 * a login title, background colour, chart style, dark flag, background image and node image
 * mapping. It then drops the cached instance and compares what a freshly read instance reports.
 */
package com.fr.bi.web.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fr.base.FRContext;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FBIConfigTest {

    @Rule
    public TemporaryFolder env = new TemporaryFolder();

    @Test
    public void savedSettingsAreReadBackFromTheEnv() throws Exception {
        System.setProperty("bi.env", env.getRoot().getPath());
        // the host moves to the new env (and tells its listeners) before the config is read
        FRContext.getCurrentEnv();
        FBIConfig config = FBIConfig.getInstance();
        // The title holds <, &, a quote and a newline, so it comes back equal only if the saved
        // form escapes and restores them.
        config.setLoginTitle4FS("Sales <&> \"BI\"\n2");
        config.setBackgroundColor("#112233");
        config.setChartStyle(2);
        config.setDark(true);
        byte[] image = {1, 2, 3, (byte) 255};
        AttachmentSource.putAttachment("bg1", new Attachment("bg1", "image", "bg1", image));
        config.setBgImageID4FS("bg1");
        // no attachment under "icon7": only the mapping is kept, then the config is saved
        config.addNodeImage(7L, "icon7");

        // After saving, the background attachment is overwritten with empty bytes. The last
        // assertion passes only if reading the config puts the saved image bytes back into
        // AttachmentSource.
        AttachmentSource.putAttachment("bg1", new Attachment("bg1", "image", "bg1", new byte[0]));
        // Release drops the cached instance, so the next getInstance reads from the env.
        // assertNotSame confirms a new object was made.
        FBIConfig.release();
        FBIConfig read = FBIConfig.getInstance();

        assertNotSame(config, read);
        assertEquals("Sales <&> \"BI\"\n2", read.getRealLoginTitle4FS());
        assertEquals("#112233", read.getBackgroundColor());
        assertEquals(2, read.getChartStyle());
        assertTrue(read.isDark());
        // Icon7 had no attachment when it was added, but its mapping to node 7 is still read back.
        assertEquals("icon7", read.getNodeImageId(7L));
        assertEquals("bg1", read.getBgImageID4FS());
        assertArrayEquals(image, AttachmentSource.getAttachment("bg1").getBytes());
    }
}
