package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes the small text files of a cube table, read back by BIBaseUtils.readFileByLines.
 */
public final class CubeFileUtils {

    private CubeFileUtils() {
    }

    /**
     * One value a line, UTF-8, replacing the file. A failure is logged.
     */
    public static void writeValueListToFile(List values, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object value : values) {
                writer.write(String.valueOf(value));
                writer.write('\n');
            }
        } catch (IOException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }
}
