// Stand-in for the host platform: reads Excel cell values through Apache POI.
package com.fr.base;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelUtils {

    /**
     * Throws when POI's .xlsx support is not on the classpath.
     */
    public static void checkPOI() throws Exception {
        Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
    }

    /**
     * A Double for a number, a Date for a date-formatted number, a String for text, a Boolean,
     * the cached result for a formula, and "" for a blank, an error or a missing cell.
     */
    @SuppressWarnings("deprecation")
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        int type = cell.getCellType();
        if (type == Cell.CELL_TYPE_FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return Double.valueOf(cell.getNumericCellValue());
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_BOOLEAN:
                return Boolean.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    /**
     * The same for a cell of an .xls sheet.
     */
    public static Object getHSSFCellValue(HSSFCell cell) {
        return getCellValue(cell == null ? null : cell.getPOI());
    }
}
