// Stand-in for the host platform: its packaged POI's .xls workbook, handing on to the real POI.
package com.fr.third.org.apache.poi.hssf.usermodel;

import com.fr.third.org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.IOException;

public class HSSFWorkbook {

    private org.apache.poi.hssf.usermodel.HSSFWorkbook poi;

    public HSSFWorkbook(POIFSFileSystem fs) throws IOException {
        this.poi = new org.apache.poi.hssf.usermodel.HSSFWorkbook(fs.getPOI());
    }

    public HSSFSheet getSheetAt(int index) {
        return new HSSFSheet(poi.getSheetAt(index));
    }
}
