// Stand-in for the host platform: its packaged POI's .xls sheet, handing on to the real POI.
package com.fr.third.org.apache.poi.hssf.usermodel;

public class HSSFSheet {

    private org.apache.poi.hssf.usermodel.HSSFSheet poi;

    HSSFSheet(org.apache.poi.hssf.usermodel.HSSFSheet poi) {
        this.poi = poi;
    }

    public int getFirstRowNum() {
        return poi.getFirstRowNum();
    }

    public int getLastRowNum() {
        return poi.getLastRowNum();
    }

    /**
     * null for a row the sheet does not hold
     */
    public HSSFRow getRow(int index) {
        org.apache.poi.hssf.usermodel.HSSFRow row = poi.getRow(index);
        return row == null ? null : new HSSFRow(row);
    }
}
