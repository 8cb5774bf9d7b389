/*
 * Holds display and sorting metadata that report cells share through CBCell.setBoxElement;
 * HorGroupExecutor builds one per cell, with type 7 for headers and 9 for values.
 */
package com.fr.bi.cube.engine.report;

import java.util.List;

/**
 * 一组单元格共用的信息：名字、类型（2明细数据，7维度表头，9指标表头，16明细标题和序号），排序方式和排序指标。
 */
public class CBBoxElement {

	/**
	 * The list is kept as passed in, so later changes by the caller show here.
	 */
	private List<CBCell> cells;
	private String name;
	private int type;
	private int sortType = 3;
	private String sortTargetName;
	private String sortTargetValue;

	public CBBoxElement(List<CBCell> cells) {
		this.cells = cells;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public String getSortTargetName() {
		return sortTargetName;
	}

	public void setSortTargetName(String sortTargetName) {
		this.sortTargetName = sortTargetName;
	}

	public void setSortTargetValue(String sortTargetValue) {
		this.sortTargetValue = sortTargetValue;
	}
}
