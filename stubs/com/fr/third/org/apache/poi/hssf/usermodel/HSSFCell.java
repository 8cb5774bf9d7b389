// Stand-in for the host platform: its packaged POI's .xls cell, handing on to the real POI.
package com.fr.third.org.apache.poi.hssf.usermodel;

public class HSSFCell {

    public static final int CELL_TYPE_NUMERIC = 0;
    public static final int CELL_TYPE_STRING = 1;
    public static final int CELL_TYPE_FORMULA = 2;
    public static final int CELL_TYPE_BOOLEAN = 4;

    private org.apache.poi.hssf.usermodel.HSSFCell poi;

    HSSFCell(org.apache.poi.hssf.usermodel.HSSFCell poi) {
        this.poi = poi;
    }

    public int getCellType() {
        return poi.getCellType();
    }

    /**
     * The real POI cell, for reading its value.
     */
    public org.apache.poi.hssf.usermodel.HSSFCell getPOI() {
        return poi;
    }
}
