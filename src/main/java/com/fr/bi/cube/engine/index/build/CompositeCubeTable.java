/*
 * Presents several sub-tables as one table by laying their columns end to end, so a column index
 * here is a position in that combined list. initColumns must run first: it builds three parallel
 * arrays that map each combined index to the sub-table owning it and to the column's index inside
 * that sub-table. Most column operations look up the owning sub-table and forward the call with
 * the local index. Table-wide values come from the first column's table. Formula filters are the
 * one operation computed here: each row is evaluated and the results are packed into a bitmap
 * index, which is cached per filter.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.base.LRUWithKHashMap;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.SmallGroupValueIndex;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnIndexKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.date.DateRange;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.bi.report.data.target.filter.FormulaFilter;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// 由多个子对象组成的复合表
public class CompositeCubeTable implements CubeTable {
	private static final long serialVersionUID = 4353594003306129570L;
	/**
	 * Number of formula-filter results kept in formulaCache before the least recently used entry
	 * is dropped.
	 */
	private static final int CACHE_SIZE = 16;
	/**
	 * The sub-tables in the order given to initColumns; release walks this array so each sub-table
	 * is released once.
	 */
	private CubeTable[] subTables;
	/**
	 * Owning sub-table for each combined column, so a table with several columns appears here
	 * several times.
	 */
	private CubeTable[] columnTables;
	/**
	 * Index of each combined column within its own sub-table, kept parallel to columnTables and
	 * columns.
	 */
	private int[] columnIndexes;
	private BIDataColumn[] columns;
	private BITableKey tableKey;


	/**
	 * Formula-filter bitmaps, keyed by the filter object, so a repeated filter skips the full row
	 * scan in buildFormulaIndex.
	 */
	private LRUWithKHashMap<FormulaFilter, GroupValueIndex> formulaCache = new LRUWithKHashMap<FormulaFilter, GroupValueIndex>(CACHE_SIZE);

	/**
	 * Sets only the table key; the column arrays stay null until initColumns is called.
	 */
	public CompositeCubeTable(BIETLBusiTable etlTable) {
		tableKey = new BITableKey(etlTable.getConnectionName(), etlTable.getSchema(), etlTable.getMd5TableName(), etlTable.getName(), etlTable.getDBLink());
	}

	/**
	 * Concatenates the sub-tables' columns in order. For sub-tables A with 2 columns and B with 3,
	 * columns has 5 entries, columnTables is [A, A, B, B, B] and columnIndexes is [0, 1, 0, 1, 2].
	 */
	public void initColumns(CubeTable[] subTable) {
		int allColumns = 0;
		int l = subTable.length;
		this.subTables = subTable;
		for (int i = 0; i < l; i++) {
			allColumns += subTable[i].getColumn().length;
		}
		// The first pass counted every column so all three arrays can be sized once and filled in
		// step by j.
		columnIndexes = new int[allColumns];
		columnTables = new CubeTable[allColumns];
		columns = new BIDataColumn[allColumns];
		int j = 0;
		for (int i = 0; i < l; i++) {
			CubeTable table = subTable[i];
			int length = table.getColumn().length;
			for (int k = 0; k < length; k++) {
				columnIndexes[j] = k;
				columnTables[j] = table;
				columns[j] = table.getColumn()[k];
				j++;
			}
		}
	}


	/**
	 * True when the sub-tables have no columns at all; the methods that read columnTables[0] need
	 * this to be false.
	 */
	public boolean isEmpty() {
		return columnTables.length == 0;
	}

	@Override
	public long getRowCount() {
		// The row count is read from the table owning the first column, so every sub-table is
		// expected to have the same rows.
		return columnTables[0].getRowCount();
	}

	@Override
	public int getTableVersion() {
		return columnTables[0].getTableVersion();
	}

	@Override
	public int getGroupCount(int columnIndex) {
		return columnTables[columnIndex].getGroupCount(columnIndexes[columnIndex]);
	}

	@Override
	public int getColumnIndex(String fieldName) {
		// Matches names case-insensitively and returns the first hit, so if two sub-tables share a
		// field name the earlier sub-table wins; -1 means no column matches.
		int i = 0;
		int len = columns.length;
		for (; i < len; i++) {
			if (columns[i].getFieldName().equalsIgnoreCase(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object getRow(int columnIndex, int position) {
		CubeTable table = columnTables[columnIndex];
		return table.getRow(columnIndexes[columnIndex], position);
	}

	@Override
	public Object getRowValue(int columnIndex, int position) {
		CubeTable table = columnTables[columnIndex];
		return table.getRowValue(columnIndexes[columnIndex], position);
	}

	@Override
	public Object[] getRow(int columnIndex, int[] position) {
		CubeTable table = columnTables[columnIndex];
		return table.getRow(columnIndexes[columnIndex], position);
	}

	@Override
	public boolean contains(String columnName) {
		return getColumnIndex(columnName) > -1;
	}

	@Override
	public GroupValueIndex[] getIndices(BITableRelation[] relations, int columnIndex, Object[] values) {
		CubeTable table = columnTables[columnIndex];
		return table.getIndices(relations, columnIndexes[columnIndex], values);
	}

	@Override
	public GroupValueIndex[] getIndices(int columnIndex, Object[] values) {
		CubeTable table = columnTables[columnIndex];
		return table.getIndices(columnIndexes[columnIndex], values);
	}

	@Override
	public double getMAXValue(GroupValueIndex gvi, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getMAXValue(gvi, columnIndexes[columnIndex]);
	}

	@Override
	public double getMINValue(GroupValueIndex gvi, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getMINValue(gvi, columnIndexes[columnIndex]);
	}

	@Override
	public double getSUMValue(GroupValueIndex gvi, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getSUMValue(gvi, columnIndexes[columnIndex]);
	}

	@Override
	public double getDistinctCountValue(GroupValueIndex gvi, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getDistinctCountValue(gvi, columnIndexes[columnIndex]);
	}

	@Override
	public CubeCollectionGetter loadGroup(BITableRelation[] relations, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.loadGroup(relations, columnIndexes[columnIndex]);
	}

	@Override
	public CubeCollectionGetter loadGroup(ColumnKey dimension, BITableRelation[] relations) {
		// The dimension resolves itself to a combined index, but the key itself is passed on
		// unchanged, so the sub-table resolves it again against its own columns.
		int index = dimension.getColumnIndex(this);
		return columnTables[index].loadGroup(dimension, relations);
	}

	@Override
	public BIDataColumn[] getColumn() {
		return columns;
	}

	@Override
	public GroupValueIndex createGroupedIndex(BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo groupInfo) {
		CubeTable table = columnTables[columnIndex];
		return table.createGroupedIndex(relations, columnIndexes[columnIndex], groupInfo);
	}

	@Override
	public GroupValueIndex getNumberNullIndex(BITableRelation[] relations, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getNumberNullIndex(relations, columnIndexes[columnIndex]);
	}

	@Override
	public GroupValueIndex getDateNullIndex(BITableRelation[] relations, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getDateNullIndex(relations, columnIndexes[columnIndex]);
	}

	@Override
	public GroupValueIndex getNullIndex(BITableRelation[] relations, int columnIndex) {
		CubeTable table = columnTables[columnIndex];
		return table.getNullIndex(relations, columnIndexes[columnIndex]);
	}

	@Override
	public Map<String, GroupValueIndex> createGroupedMap(BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo[] groupInfo, int targetGroup) {
		CubeTable table = columnTables[columnIndex];
		return table.createGroupedMap(relations, columnIndexes[columnIndex], groupInfo, targetGroup);
	}

	@Override
	public GroupValueIndex getDateRangeFilterIndex(ColumnKey columnKey, BITableRelation[] relations, DateRange dateObj) {
		int index = columnKey.getColumnIndex(this);
		return columnTables[index].getDateRangeFilterIndex(columnKey, relations, dateObj);
	}

	@Override
	public GroupValueIndex getFormulaFilterIndex(final FormulaFilter filter) {
		// On a cache miss the creator builds the bitmap with buildFormulaIndex; on a hit the
		// stored index is returned without evaluating any row.
		return formulaCache.get(filter, new ValueCreater<GroupValueIndex>() {
			@Override
			public GroupValueIndex createNewObject() {
				return buildFormulaIndex(filter);
			}
		});
	}

	/**
	 * Rewrites the filter blocks into one formula string starting with "=", with each column
	 * reference prefixed by "$", then evaluates that formula once per row.
	 */
	private GroupValueIndex buildFormulaIndex(FormulaFilter filter) {
		// 做成表达式并解析出所需要的int[] columnIndex

		BIFormulaCalculateTarget.Block exp[] = filter.getExpression();
		// 这样就变成了Column->Index的映射
		Map<String, Integer> columnMap = new HashMap<String, Integer>();
		// 这个buffer直接带上=，每个列之前加一下前缀$
		StringBuffer formulaBuilder = new StringBuffer("=");
		// Target blocks are column references; every other block is copied into the formula as it
		// is.
		for (BIFormulaCalculateTarget.Block block : exp) {
			if (block.isTarget()) {
				String value = block.getValue();
				// A name with no matching column is printed and left out of columnMap, yet it is
				// still written into the formula, so no row value is ever bound to that variable.
				int index = getColumnIndex(value);
				if (index < 0) {
					System.out.println("未找到原始列：" + value);
				} else {
					Integer i = new Integer(index);
					columnMap.put("$" + value, i);
				}
				formulaBuilder.append("$" + value);
			} else {
				formulaBuilder.append(block.getValue());
			}
		}
		// For example, blocks [col "a", "> 5"] give the formula "=$a> 5" and the map {"$a" ->
		// index of a}.
		String formula = formulaBuilder.toString();
		// columnMap 带上了新列（别名）和旧列（实列）的映射关系，以便取数
		// 计算过程是用Calculator来做行计算
		Calculator calculator = Calculator.createCalculator();
		// One Calculator is reused for every row; evalExpression rebinds its variables before each
		// evaluation.
		long rowCount = this.getRowCount();
		// 每64行的结果拼成一个long
		int bitsLeft = (int) (rowCount % 64);
		// bufferLength is rowCount divided by 64, rounded up by the next step when a partial word
		// remains; 130 rows give 3 words with 2 bits in the last one.
		int bufferLength = (int) (rowCount >> 6);
		if (bitsLeft != 0) {
			bufferLength += 1;
		}
		SmallGroupValueIndex gvi = new SmallGroupValueIndex(rowCount);
		long k = 0;
		// Each row's result is shifted in from the right, so after 64 rows the first row of the
		// block sits in the most significant bit of k.
		for (int i = 0; i < rowCount; i++) {
			boolean value = evalRow(calculator, formula, columnMap, i);
			k = k << 1;
			if (value) {
				k++;
			}
			// Once row i completes a block of 64 (i = 63, 127, …), the word is stored at block
			// number i >> 6 and k restarts at zero.
			if (((i + 1) & 0x3f) == 0) {
				gvi.addValueByIndex(i >> 6, k);
				k = 0;
			}
		}
		// For 130 rows, rows 128 and 129 are still in k as its two lowest bits and are stored as
		// word 2 here.
		if (bitsLeft != 0) {
			gvi.addValueByIndex((int) (rowCount >> 6), k);
			k = 0;
		}
		gvi.trim();
		if (bitsLeft != 0) {
			// Tells the index how many bit positions of the last word hold no row: 62 in the
			// 130-row example.
			gvi.setLastPositionValue(64 - bitsLeft);
		}

		return gvi;
	}


	/**
	 * A Boolean result is used as it is; any other non-null result counts as a match, and null
	 * (which includes a failed evaluation) counts as no match.
	 */
	private boolean evalRow(Calculator c, String formula, Map<String, Integer> columnMap, int position) {
		Object obj = evalExpression(c, formula, columnMap, position);
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		return obj != null;
	}

	/**
	 * Binds each mapped "$name" variable to this row's value before evaluating, using the combined
	 * column index stored in columnMap.
	 */
	private Object evalExpression(Calculator c, String formula, Map<String, Integer> columnMap, int position) {
		Set<Map.Entry<String, Integer>> entrySet = columnMap.entrySet();
		for (Map.Entry<String, Integer> entry : entrySet) {
			String key = entry.getKey();
			Integer value = entry.getValue();
			if (value != null) {
				Object val = this.getRowValue(value.intValue(), position);
				if (val != null) {
					c.set(key, val);
				} else {
					// A null cell removes the variable, so a value bound for an earlier row cannot
					// carry over into this one.
					c.remove(key);
				}
			}
		}
		try {
			// An evaluation error yields null, which evalRow treats as the row not matching, so
			// one bad row does not stop the scan.
			return c.eval(formula);
		} catch (UtilEvalError ex) {
			return null;
		}
	}


	@Override
	public BITableKey getTableKey() {
		return tableKey;
	}

	@Override
	public GroupValueIndex getAllShowIndex() {
		// Visibility, removed rows and the last load date all come from the first column's table,
		// as with the row count.
		CubeTable table = columnTables[0];
		return table.getAllShowIndex();
	}

	@Override
	public IntList getRemovedList() {
		CubeTable table = columnTables[0];
		return table.getRemovedList();
	}

	@Override
	public Date getLastSQLDate() {
		CubeTable table = columnTables[0];
		return table.getLastSQLDate();
	}

	@Override
	public double getMaxValue(ColumnKey columnKey) {
		int index = columnKey.getColumnIndex(this);
		// Unlike loadGroup, the sub-table gets a new key built from the local column index instead
		// of the original key.
		return columnTables[index].getMaxValue(new ColumnIndexKey(columnIndexes[index]));
	}

	@Override
	public double getMinValue(ColumnKey columnKey) {
		int index = columnKey.getColumnIndex(this);
		return columnTables[index].getMinValue(new ColumnIndexKey(columnIndexes[index]));
	}

	@Override
	public boolean isDistinctColumn(BITableField biTableField) {
		// The field has to exist in this table: the index from getColumnIndex is used directly to
		// pick the sub-table.
		int index = getColumnIndex(biTableField.getFieldName());
		return columnTables[index].isDistinctColumn(biTableField);
	}

	@Override
	public long getMaxDate(ColumnKey columnKey) {
		int index = columnKey.getColumnIndex(this);
		return columnTables[index].getMaxDate(new ColumnIndexKey(columnIndexes[index]));
	}

	@Override
	public long getMinDate(ColumnKey columnKey) {
		int index = columnKey.getColumnIndex(this);
		return columnTables[index].getMinDate(new ColumnIndexKey(columnIndexes[index]));
	}

	@Override
	public void release() {
		// Walks subTables rather than columnTables, so a sub-table owning several columns is
		// released once.
		int length = this.subTables.length;
		for (int i = 0; i < length; i++) {
			subTables[i].release();
		}
	}

	@Override
	public GroupValueIndexReader ensureRowIndex(BITableRelation[] relations) {
		// Routes to the sub-table that holds the primary-key field of the first relation;
		// relations must not be empty.
		String primuaryKeyField = relations[0].getPrimaryKey().getFieldName();
		int index = getColumnIndex(primuaryKeyField);
		return columnTables[index].ensureRowIndex(relations);
	}

	@Override
	public void createInUseLinkedIndexMap(TableIndexProvider tableIndexProvider, ColumnFieldKey columnFieldKey, File idMapFolder, long columnSize) {
		int column = getColumnIndex(columnFieldKey.getFieldName());
		columnTables[column].createInUseLinkedIndexMap(tableIndexProvider, columnFieldKey, idMapFolder,
				columnSize);
	}

	@Override
	public void createRowLinkedIndexMap(ColumnFieldKey columnKey, File idMapFolder, DirectTableConnection tc, int columnSize) {
		int column = getColumnIndex(columnKey.getFieldName());
		columnTables[column].createRowLinkedIndexMap(columnKey, idMapFolder, tc, columnSize);

	}

	@Override
	public void createIDLinkedIndexMap(ColumnFieldKey columnKey, File file, int columnSize, TableIndexProvider tableIndexProvider) {
		int column = getColumnIndex(columnKey.getFieldName());
		columnTables[column].createIDLinkedIndexMap(columnKey, file, columnSize,
				tableIndexProvider);
	}
}
