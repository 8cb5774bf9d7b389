/*
 * Data source contract covering the base table, index writing, the table key, distinct column
 * values and elapsed SQL time.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONArray;

public interface BIDataSource {

	BITable getBaseBITable();

	long writeSimpleIndex(NIOWriter[] blockNioWriters, long rowCount, BIDataColumn[] pack, int min_block_size);

	BITableKey getTableKey();

	JSONArray getDistinctValues(BIDataColumn c);

	long getSqlTime();

}
