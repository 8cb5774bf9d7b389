package com.fr.bi.data.db;

/**
 * An uploaded Excel file read with the given column names and BI types.
 */
public class BIExcelTableData {
	private String fullFileName;
	private String[] fieldNames;
	private int[] fieldTypes;

	public BIExcelTableData(String fullFileName, String[] fieldNames, int[] fieldTypes) {
		this.fullFileName = fullFileName;
		this.fieldNames = fieldNames;
		this.fieldTypes = fieldTypes;
	}

	public BIExcelDataModel createDataModel() {
		return new BIExcelDataModel(fullFileName, fieldNames, fieldTypes);
	}
}
