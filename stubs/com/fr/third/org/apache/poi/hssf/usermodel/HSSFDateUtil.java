// Stand-in for the host platform: its packaged POI's date check of .xls cells, handing on to the real POI.
package com.fr.third.org.apache.poi.hssf.usermodel;

public class HSSFDateUtil {

    public static boolean isCellDateFormatted(HSSFCell cell) {
        return cell != null && org.apache.poi.hssf.usermodel.HSSFDateUtil.isCellDateFormatted(cell.getPOI());
    }
}
