// Stand-in for the host platform: its packaged POI's OLE2 file system, handing on to the real POI.
package com.fr.third.org.apache.poi.poifs.filesystem;

import java.io.IOException;
import java.io.InputStream;

public class POIFSFileSystem {

    private org.apache.poi.poifs.filesystem.POIFSFileSystem poi;

    public POIFSFileSystem(InputStream stream) throws IOException {
        this.poi = new org.apache.poi.poifs.filesystem.POIFSFileSystem(stream);
    }

    public org.apache.poi.poifs.filesystem.POIFSFileSystem getPOI() {
        return poi;
    }
}
