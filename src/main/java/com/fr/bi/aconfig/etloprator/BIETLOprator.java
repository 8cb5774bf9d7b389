/*
 * Every ETL operator meets this contract. It serialises to XML and JSON, describes its output
 * schema, locates its built and generating cube tables, writes index data, can compute incremental
 * results, and fingerprints its settings as an md5 string.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.IncreaseResult;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONTransform;
import com.fr.stable.xml.XMLable;

import java.util.Map;

/**  
 * @Description: 数据预处理接口
 */
public interface BIETLOprator extends XMLable, JSONTransform {

	String getXMLTAG();

	BITable createBITable(BIETLBusiTable table);

	CubeTable createTableIndex(BIETLBusiTable table);
	
	CubeTable createGeneratingTableIndex(BIETLBusiTable table);

	boolean isColumnAddOprator();

	boolean isRelationCopyOprator();

	/**
	 * In the formula operator, the value returned is the number of rows written, taken from the
	 * parent table's row count.
	 */
	long writeSimpleIndex(NIOWriter[] writer, long lastRow, BIDataColumn[] dataColumns, int i, BIETLBusiTable table);

	boolean containsAddField(String fieldName);
	
	void setTableName(String tableName);
	
	String getTableName();
	
	boolean supportIncrease();
	
	IncreaseResult createIncreaseInfo(Map<BITableKey, IncreaseResult> lastSuccessParents, BIETLBusiTable table);
	
	String createMD5Value();
}
