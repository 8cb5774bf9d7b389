package com.fr.bi.cube.engine.index.build;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes the version files of a cube table, whose maps hold each version as key and value.
 */
public final class IndexFileWriter {

    private IndexFileWriter() {
    }

    /**
     * One key a line, so the first line of {v:v} reads back as v.
     */
    public static void writeValueListToFile(Map values, File file) {
        CubeFileUtils.writeValueListToFile(new ArrayList(values.keySet()), file);
    }
}
