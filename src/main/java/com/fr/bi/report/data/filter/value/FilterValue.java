/*
 * Contract for a filter condition that is parsed from JSON with a user id and saved as JSON and
 * XML. createFilterIndex turns it into a GroupValueIndex for a column and table, and getType tells
 * the kinds apart.
 */
package com.fr.bi.report.data.filter.value;

import com.fr.bi.cube.engine.base.ParseJSONWithUID;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONCreator;
import com.fr.stable.xml.XMLable;

/**
 * Filter Value
 */
public interface FilterValue extends ParseJSONWithUID, JSONCreator, XMLable {

    /**
     * 生成hashcode
     */
    public int hashCode();

    /**
     * @return 返回处理index的类型
     */
    public int getType();

    @SuppressWarnings("rawtypes")
    public GroupValueIndex createFilterIndex(ColumnKey columnKey, BITableKey tableKey);
    
}
