/*
 * Passes the finished column-major CBCell grid to CellCase; CubeExecutor.execute4Poly builds one.
 */
package com.fr.bi.cube.engine.report;

import com.fr.report.cellcase.CellCase;

/**
 * 按cells[列][行]放的单元格。
 */
public class CBCellCase extends CellCase {

	public CBCellCase(CBCell[][] cells) {
		super(cells);
	}
}
