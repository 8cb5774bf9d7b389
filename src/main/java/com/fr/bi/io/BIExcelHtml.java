package com.fr.bi.io;

import com.fr.base.FRContext;
import com.fr.stable.html.Tag;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first sheet of an uploaded workbook (.xls or .xlsx) as an HTML table: a div of the table's
 * height holding the table, whose first child is the head (the sheet's first row) and whose second
 * child is the body.
 */
abstract class BIExcelHtml {
	static final int ROW_HEIGHT = 25;

	/**
	 * The cell texts of the first sheet, one list per row from the sheet's first row; an unreadable
	 * file gives no rows.
	 */
	static List<List<String>> readSheet(File file) {
		List<List<String>> rows = new ArrayList<List<String>>();
		if (file == null || !file.exists()) {
			return rows;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				Workbook workbook = WorkbookFactory.create(in);
				Sheet sheet = workbook.getSheetAt(0);
				DataFormatter formatter = new DataFormatter();
				for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					List<String> cells = new ArrayList<String>();
					for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
						cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
					}
					rows.add(cells);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return rows;
	}

	Tag createTag(File file) {
		List<List<String>> rows = readSheet(file);
		int columns = 0;
		for (List<String> row : rows) {
			columns = Math.max(columns, row.size());
		}
		Tag head = new Tag("thead");
		Tag body = new Tag("tbody");
		for (int r = 0; r < rows.size(); r++) {
			Tag tr = new Tag("tr");
			for (int c = 0; c < columns; c++) {
				String text = c < rows.get(r).size() ? rows.get(r).get(c) : "";
				Tag cell = new Tag(r == 0 ? "th" : "td").attr("col", String.valueOf(c)).attr("row", String.valueOf(r)).text(text);
				dealWithCell(cell, c, r);
				tr.sub(cell);
			}
			(r == 0 ? head : body).sub(tr);
		}
		Tag table = new Tag("table").cls("bi-excel-table").sub(head).sub(body);
		Tag box = new Tag("div").css("height", rows.size() * ROW_HEIGHT + "px").sub(table);
		return new Tag("div").sub(box);
	}

	/**
	 * Marks a cell; nothing by default.
	 */
	void dealWithCell(Tag cell, int column, int row) {
	}
}
