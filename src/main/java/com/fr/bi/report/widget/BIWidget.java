/*
 * Sets out what a report widget must offer: JSON parsing with an id, building a workbook,
 * collecting the column keys and table fields it uses, and its paging, name, size, freeze flag and
 * cube nodes.
 */
package com.fr.bi.report.widget;

import com.fr.bi.cube.engine.base.ParseJSONWithUID;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.data.BITableField;
import com.fr.main.impl.WorkBook;

import java.awt.Point;
import java.util.Set;

public interface BIWidget extends ParseJSONWithUID {
	WorkBook createWorkBook(String reportName);
	/**
	 * 小部件名字
	 */
    String getWidgetName();

    /**
     * 设置可切换option的UUId
     * @param u
     */
	public void setSelectedSwitchable(String u);

	/**
	 * 计算这个Widget涉及的关联。
	 */
    void calculateUsedRelations(Set<ColumnFieldKey> set, Set<BITableField> tfs);

    void setPage(int pageNum);

    void setWidgetName(String name);

    /**
     * Width and height come back packed into one Point.
     */
    public Point getWidgetWidthAndHeight();

    boolean isFreeze();

    Object getCubeNode(String viewName);
}
