/*
 * Loads the first sheet of an Excel file into memory and serves it as a table data model of named,
 * typed columns. Every accessor calls initData, which reads the file on first use and keeps the
 * rows in rowDataList. A sheet that yields no rows leaves the list empty, so the next accessor
 * reads the file again. Reading goes through WorkbookFactory and falls back to the HSSF-only
 * reader when ExcelUtils.checkPOI throws. Column names and types are either supplied to the
 * constructor or taken from the sheet's first row and its data cells.
 */
package com.fr.bi.data.db;

import com.fr.base.ExcelUtils;
import com.fr.base.Parameter;
import com.fr.base.ParameterHelper;
import com.fr.data.AbstractDataModel;
import com.fr.general.FRLogger;
import com.fr.general.data.TableDataException;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFDateUtil;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFRow;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.fr.third.org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Column types: 0 = number, 1 = text, 3 = date.
 */
public class BIExcelDataModel extends AbstractDataModel {
    /**
     * Widest row seen, taken from getLastCellNum; each row array has this length.
     */
    private int columnCount = 0;
    private String[] columnNames = new String[0];
    /**
     * Parsed data rows, excluding the header when needColumnName is set; it also serves as the
     * loaded flag for initData.
     */
    private List<Object[]> rowDataList = new ArrayList<Object[]>();
    private int[] columnTypes = new int[0];
    /**
     * When true, the first sheet row is a header: it names the columns unless names are preset,
     * and it is skipped as data either way.
     */
    private boolean needColumnName = true;
    /**
     * Overwritten by getfileInputStream with its resolved form.
     */
    private String filePath;

    /**
     * Preset names and types take priority over the header; the header row is still skipped,
     * because needColumnName stays true.
     */
    public BIExcelDataModel(String path, String[] columnNames, int[] columnTypes) {
        this.filePath = path;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    public BIExcelDataModel(String path) {
        this.filePath = path;
    }

    public BIExcelDataModel(String path, boolean needColumnName) {
        this.filePath = path;
        this.needColumnName = needColumnName;
    }

    @Override
    public int getColumnCount() throws TableDataException {
        initData();
        return this.columnCount;
    }

    @Override
    public String getColumnName(int i) throws TableDataException {
        initData();
        return this.columnNames[i];
    }

    public int getColumnType(int i) throws TableDataException {
        initData();
        return this.columnTypes[i];
    }

    @Override
    public int getRowCount() throws TableDataException {
        initData();
        return this.rowDataList.size();
    }

    @Override
    public Object getValueAt(int row, int column) throws TableDataException {
        initData();
        // A row or column at or past the end gives null instead of an exception; the column bound
        // is the name count, not columnCount.
        if (column < columnNames.length && row < rowDataList.size()) {
            return rowDataList.get(row)[column];
        }
        return null;
    }

    @Override
    public void release() throws Exception {

    }

    private void initData() {
        // Non-empty rows mean the file was already read; an empty result is not cached.
        if (!this.rowDataList.isEmpty()) {
            return;
        }
        // initExcel7Data logs and swallows its own exceptions, so the HSSF fallback runs only when
        // ExcelUtils.checkPOI throws.
        try {
            ExcelUtils.checkPOI();
            initExcel7Data();
        } catch (Exception e) {
            initExcel3Data();
        }

    }

    /**
     * Follows the same steps as initExcel7Data but uses the HSSF classes, which read only the
     * binary .xls format.
     */
    private void initExcel3Data() {
        try {
            POIFSFileSystem fs = new POIFSFileSystem(getfileInputStream());
            HSSFSheet sheet = new HSSFWorkbook(fs).getSheetAt(0);
            int startRow = sheet.getFirstRowNum();
            int endRow = sheet.getLastRowNum();
            //如果最后一行为0 且row数据为null直接返回
            if (endRow == 0 && sheet.getRow(0) == null) {
                return;
            }
            // 先找到最大列数
            for (int i = startRow; i < endRow + 1; i++) {
                HSSFRow row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                int tempColCount = row.getLastCellNum();
                if (tempColCount > this.columnCount) {
                    this.columnCount = tempColCount;
                }
            }
            boolean preSet = false;
            // Counts as preset only when both names and types were given; the initExcel7Data path
            // accepts either one.
            if (columnNames.length > 0 && columnTypes.length > 0) {
                preSet = true;
            }
            // 取得列名
            int start = startRow;
            if (needColumnName) {
                if (!preSet) {
                    columnNames = new String[this.columnCount];
                    columnTypes = new int[this.columnCount];
                    // The first physical row supplies the names and must exist, since
                    // getLastCellNum is called on it; types for named columns are left for the
                    // data rows to fill.
                    HSSFRow row = sheet.getRow(start);
                    int cellCount = row.getLastCellNum();

                    for (int i = 0; i < this.columnCount; i++) {
                        // Indices up to cellCount inclusive read a cell, and later columns get an
                        // empty name and type 1: with columnCount 5 and cellCount 3, indices 0 to
                        // 3 are read and index 4 gets "".
                        if (i < cellCount + 1) {
                            HSSFCell cell = row.getCell(i);
                            columnNames[i] = ExcelUtils.getHSSFCellValue(cell).toString();
                        } else {
                            columnNames[i] = "";
                            columnTypes[i] = 1;
                        }
                    }
                }
                start++;
            }
            // 解析行数据
            for (int i = start; i < endRow + 1; i++) {
                HSSFRow row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                Object[] obj = new Object[this.columnCount];
                for (int j = 0; j < this.columnCount; j++) {
                    HSSFCell cell = row.getCell(j);
                    // Past the row's last cell number plus one, the value is the empty string,
                    // which pads short rows out to columnCount.
                    if (j < row.getLastCellNum() + 1) {
                        obj[j] = ExcelUtils.getHSSFCellValue(cell);
                        if (!preSet) {
                            columnTypes[j] = getTypeFromCellType(cell);
                        }
                    } else {
                        obj[j] = "";
                        if (!preSet) {
                            columnTypes[j] = getTypeFromCellType(cell);
                        }
                    }
                }
                this.rowDataList.add(obj);
            }
        } catch (FileNotFoundException e) {
            FRLogger.getLogger().error(e.getMessage(), e);
        } catch (IOException e) {
            FRLogger.getLogger().error(e.getMessage(), e);
        }
    }

    private void initExcel7Data() {
        InputStream is = null;
        try {
            is = getfileInputStream();
            // WorkbookFactory chooses the format from the stream contents, so both .xls and .xlsx
            // files are read here.
            Workbook workBook = WorkbookFactory.create(is);
            Sheet sheet = workBook.getSheetAt(0);
            int startRow = sheet.getFirstRowNum();
            int endRow = sheet.getLastRowNum();
            //如果最后一行为0 且row数据为null直接返回
            if (endRow == 0 && sheet.getRow(0) == null) {
                return;
            }
            // 先找到最大列数
            for (int i = startRow; i < endRow + 1; i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                int tempColCount = row.getLastCellNum();
                if (tempColCount > this.columnCount) {
                    this.columnCount = tempColCount;
                }
            }
            boolean preSet = false;
            // Here either preset names or preset types on their own count as preset.
            if (columnNames.length > 0 || columnTypes.length > 0) {
                preSet = true;
            }
            // 取得列名
            int start = startRow;
            if (needColumnName) {
                if (!preSet) {
                    columnNames = new String[this.columnCount];
                    columnTypes = new int[this.columnCount];
                    org.apache.poi.ss.usermodel.Row row = sheet.getRow(start);
                    int cellCount = row.getLastCellNum();

                    for (int i = 0; i < this.columnCount; i++) {
                        if (i < cellCount + 1) {
                            // CREATE_NULL_AS_BLANK returns a blank cell for a missing one, so a
                            // gap reads as blank and is typed as text (1).
                            Cell cell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                            columnNames[i] = ExcelUtils.getCellValue(cell).toString();
                            // Header types are provisional; the data loop below overwrites them
                            // when types are not preset.
                            columnTypes[i] = getTypeFromCellType(cell);
                        } else {
                            columnNames[i] = "";
                            columnTypes[i] = 1;
                        }
                    }
                }
                start++;
            }
            // 解析行数据
            for (int i = start; i < endRow + 1; i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                Object[] obj = new Object[this.columnCount];
                for (int j = 0; j < this.columnCount; j++) {
                    Cell cell = row.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    if (j < row.getLastCellNum() + 1) {
                        obj[j] = ExcelUtils.getCellValue(cell);
                        if (!preSet) {
                            columnTypes[j] = getTypeFromCellType(cell);
                        }
                    } else {
                        obj[j] = "";
                        if (!preSet) {
                            columnTypes[j] = getTypeFromCellType(cell);
                        }
                    }
                }
                this.rowDataList.add(obj);
            }
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    FRLogger.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Maps a cell to the type codes: string, boolean, blank, error and null give 1; numeric gives
     * 3 when date-formatted and 0 otherwise; formula gives 0 whatever its result.
     */
    private int getTypeFromCellType(HSSFCell cell) {
        if (cell == null) {
            return 1;
        }
        switch (cell.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING:
                return 1;
            case HSSFCell.CELL_TYPE_NUMERIC:
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    return 3;
                } else {
                    return 0;
                }
            case HSSFCell.CELL_TYPE_FORMULA:
                return 0;
            case HSSFCell.CELL_TYPE_BOOLEAN:
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Applies the same mapping to the format-neutral Cell interface used by initExcel7Data.
     */
    private int getTypeFromCellType(Cell cell) {
        if (cell == null) {
            return 1;
        }
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return 1;
            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return 3;
                } else {
                    return 0;
                }
            case Cell.CELL_TYPE_FORMULA:
                return 0;
            case Cell.CELL_TYPE_BOOLEAN:
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Resolves filePath through ParameterHelper.analyze4Templatee with no parameters, stores the
     * result back in filePath, and opens it; on any failure it logs the message and returns null.
     */
    private InputStream getfileInputStream() {

        InputStream is;
        try {
            filePath = ParameterHelper.analyze4Templatee(filePath, new Parameter[0]);
            is = new FileInputStream(filePath);
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
            return null;
        }

        return is;
    }
}
