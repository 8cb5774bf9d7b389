// Stand-in for the host platform: its packaged POI's .xls row, handing on to the real POI.
package com.fr.third.org.apache.poi.hssf.usermodel;

public class HSSFRow {

    private org.apache.poi.hssf.usermodel.HSSFRow poi;

    HSSFRow(org.apache.poi.hssf.usermodel.HSSFRow poi) {
        this.poi = poi;
    }

    public short getLastCellNum() {
        return poi.getLastCellNum();
    }

    /**
     * null for a cell the row does not hold
     */
    public HSSFCell getCell(int index) {
        org.apache.poi.hssf.usermodel.HSSFCell cell = poi.getCell(index);
        return cell == null ? null : new HSSFCell(cell);
    }
}
