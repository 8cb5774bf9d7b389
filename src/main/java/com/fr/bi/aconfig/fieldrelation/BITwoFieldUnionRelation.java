/*
 * Derives a fixed number of tree-level columns from a table in which each row holds its own id and
 * its parent's id. It is configured through JSON, XML or the constructor plus pushFloorName, and
 * the floor names become the output column names. createIndexMap reads the id and parent-id cube
 * files and looks up rows by id through a sorted group index. For each row, the dealWithID
 * overloads walk the parent chain recursively, and the collected ids are written top-down into one
 * cube file per floor. The static createPreviewTableData overloads copy two columns into an
 * in-memory table wrapped in a RecursionDataModel.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.AbstractIndexTable;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadDoubleList;
import com.fr.bi.cube.engine.index.SortNIOReadStringList;
import com.fr.bi.cube.engine.index.collection.NumberReadGroupMap;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;
import com.fr.bi.cube.engine.newio.write.DoubleNIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.data.impl.RecursionDataModel;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单双亲关系
 */
public class BITwoFieldUnionRelation extends BIFieldUnionRelation {
	
	
	private static final long serialVersionUID = 4485764566578775306L;
	
	/**
	 * Serves as the root element name in both writeXML and readXML, so renaming it makes earlier
	 * XML unreadable.
	 */
	public static final String XML_TAG = "BITwoFieldUnionRelation";
    
	/**
	 * A parent-id value is matched against the values in this id column, so both fields must have
	 * the same cube type before any index is built.
	 */
	private String idFieldName;
    private String parentIdFieldName;
    /*
     * 主表中被选定的关系字段名
     */
    private List<String> floorNameList = new ArrayList<String>();
    
	/**
	 * Combines the superclass hash with the floors, id and parent-id fields, which are the same
	 * fields equals compares, so equal relations hash equally.
	 */
	@Override
	public int hashCode(){
		int prime = 31;
		int result = super.hashCode();
		result = prime * result + (floorNameList == null ? 0 : floorNameList.hashCode());
		result = prime * result + (idFieldName == null ? 0 : idFieldName.hashCode());
		result = prime * result + (parentIdFieldName == null ? 0 : parentIdFieldName.hashCode());
		return result;
	}

    /**
     * Equality requires superclass equality and the exact runtime class, then null-aware equality
     * of the floor list, which is order sensitive, and of both field names.
     */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BITwoFieldUnionRelation other = (BITwoFieldUnionRelation) obj;
		if (floorNameList == null) {
			if (other.floorNameList != null) {
				return false;
			}
		} else if (!floorNameList.equals(other.floorNameList)) {
			return false;
		}
		if (idFieldName == null) {
			if (other.idFieldName != null) {
				return false;
			}
		} else if (!idFieldName.equals(other.idFieldName)) {
			return false;
		}
		if (parentIdFieldName == null) {
			if (other.parentIdFieldName != null) {
				return false;
			}
		} else if (!parentIdFieldName.equals(other.parentIdFieldName)) {
			return false;
		}
		return true;
	}

	public BITwoFieldUnionRelation() {
    	super();
	}
    
    /**
     * Starts with an empty floor list; floors must be added with pushFloorName before
     * createIndexMap, otherwise zero columns are produced.
     */
    public BITwoFieldUnionRelation(String connectionName, String schemaName, String tableName,String idFieldName, String parentIdFieldName) {
    	super(connectionName, schemaName, tableName);
    	this.idFieldName = idFieldName;
    	this.parentIdFieldName = parentIdFieldName;
    }

    public String getParentIdFieldName() {
        return parentIdFieldName;
    }
	  
	/**
	 * Does not remove duplicates, unlike readXML. Position in the list is the level, so index 0
	 * receives the topmost id found.
	 */
	public void pushFloorName(String floor) {
		this.floorNameList.add(floor);
	}
	
	/**
	 * Writes each floor as an object with a name key, not as a plain string.
	 */
	@Override
	public JSONObject asJsonObject() throws Exception {
		JSONObject jo = super.asJsonObject();
		jo.put("id_field_name", idFieldName);
		jo.put("parentid_field_name", parentIdFieldName);
		JSONArray ja = new JSONArray();
		for(String floor : floorNameList){
			JSONObject joo = new JSONObject();
			joo.put("name", floor);
			ja.put(joo);
		}
		jo.put("floors", ja);
		return jo;
	}

    /**
     * Floor child nodes append their name unless it is already listed. The root tag fills the
     * table and field attributes: schema defaults to null and the others to an empty string.
     */
    @Override
    public void readXML(XMLableReader reader) {
        String tag = reader.getTagName();
        if (reader.isChildNode() && !reader.isAttr()) {
            if (ComparatorUtils.equals(tag, "floor")) {
            	String name = reader.getAttrAsString("name", "");
            	if(!floorNameList.contains(name)){
            		floorNameList.add(name);
            	}
            }
        } else if (ComparatorUtils.equals(tag, XML_TAG)) {
        	this.dbName = reader.getAttrAsString("dbName", "");
            this.schemaName = reader.getAttrAsString("schema", null);
            this.tableName = reader.getAttrAsString("tableName", "");
            this.idFieldName = reader.getAttrAsString("id_field_name", "");
            this.parentIdFieldName = reader.getAttrAsString("parentid_field_name", "");
        }
    }

    /**
     * Writes the same attribute names readXML expects, with one nested floor element per level in
     * list order, so a write-read cycle keeps the floor order.
     */
    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG)
        	.attr("dbName", dbName)
        	.attr("tableName", tableName)
        	.attr("schema", schemaName)
        	.attr("id_field_name", idFieldName)
	        .attr("parentid_field_name", parentIdFieldName);
        for(String floor : floorNameList){
        	writer.startTAG("floor");
        	writer.attr("name", floor);
        	writer.end();
        }
        writer.end();
    }

	/**
	 * Each floor name yields one output column, so the column count equals the floor count.
	 */
	@Override
	public int getColumnLength() {
		return floorNameList.size();
	}

    /**
     *  树节点本身的类型和ID字段一致
     * @param allFields
     * @return
     */
    @Override
    public int getColumnType(BIDataColumn[] allFields) {
        // Every floor column takes the id column's type; 0 is returned when the id field is not
        // among allFields.
        int idIndex = getColumnIndex(allFields, idFieldName);
        if(idIndex > -1){
        	return allFields[idIndex].getClassType();
        }
        return 0;
    }
	
	/**
	 * Throws IndexOutOfBoundsException when pos is outside the floor list.
	 */
	@Override
	public String getFieldName(int pos) {
		return floorNameList.get(pos);
	}
	
	@Override
	public int getColumnSize(int pos, BIDataColumn[] allFields) {
		// pos is ignored, and every floor uses the id column's size, which is also the width the
		// string writers use below.
		int idIndex = getColumnIndex(allFields, idFieldName);
        if(idIndex > -1){
        	return allFields[idIndex].getColumnSize();
        }
        return 0;
	}

	/**
	 * Builds nothing unless both fields exist and share a type; only types 1 and 0 have branches
	 * that write files. For every row in 0..rowCount it writes one value per floor, so all floor
	 * files stay aligned row by row with the source table.
	 */
	@Override
	public void createIndexMap(final long[] allRowCountLong, long rowCount,
			final BIDataColumn[] allFields, String path, int floors,int floor) {
		int idIndex = getColumnIndex(allFields, idFieldName);
		int pIdIndex = getColumnIndex(allFields, parentIdFieldName);
		if(idIndex > -1 && pIdIndex > -1 && allFields[idIndex].getType() == allFields[pIdIndex].getType()){
			if(allFields[idIndex].getType() == 1){
				//类型为字符串，按照字符串的方式处理
				File file = new File(path,  "primary_" + allFields[idIndex].getFieldName() + ".fcube");
		        File file2 = new File(path,  "primary_" + allFields[pIdIndex].getFieldName() + ".fcube");
		    	// Random-access readers over the per-row id and parent-id values, read by row
		    	// number in dealWithID.
		    	FixedStringReader idReader = new FixedStringReader(file,
		    			allFields[idIndex].getColumnSize());
		    	FixedStringReader pIdReader = new FixedStringReader(file2,
		    			allFields[pIdIndex].getColumnSize());
		    	File f = new File(path,  "group_" + allFields[idIndex].getFieldName() + ".fcube");
		    	SortNIOReadStringList list = new SortNIOReadStringList(f, allRowCountLong[idIndex], allFields[idIndex].getColumnSize());
		    	GroupValueIndexReader columnIndexReader = new GroupValueIndexReader(AbstractIndexTable.createColumnIndexPath(path, idIndex), allRowCountLong[idIndex]);
		    	// Maps an id value to the GroupValueIndex of every row holding that value, which
		    	// lets a parent id be resolved to its parent rows.
		    	StringReadGroupMap idMap = new StringReadGroupMap(list, columnIndexReader);
				int flr = getColumnLength();
				FixedStringWriter[] floorWriter = new FixedStringWriter[flr];
				for(int i = 0; i < flr; i++){
					File file4 = new File(path,  "primary_" + getFieldName(i) + ".fcube");
					// Floor files are written with the id column's fixed size, because floor
					// values are copies of id values.
					floorWriter[i] = new FixedStringWriter(file4, allFields[idIndex].getColumnSize());
				}
				for(long i = 0; i < rowCount; i++){
					try{
						List<String> idList = new ArrayList<String>();
						String [] floorPath = new String[flr];
						// idList is filled from the row itself upward through its ancestors,
						// holding at most flr entries.
						dealWithID(flr, i, idList, idMap, idReader, pIdReader);
						int j = idList.size();
						int k = 0;
						// Reverses idList so the highest ancestor comes first. For example, with
						// row C, parent B, grandparent A and flr 3, idList [C,B,A] becomes
						// floorPath [A,B,C]; with flr 2 it becomes [B,C].
						while(j > 0 && k < idList.size()){ //调整顺序
							floorPath[k] = idList.get(j - 1);
							j--;
							k++;
						}
						for(int m = 0; m < flr; m++){
							// Levels beyond the depth reached stay null, so a root row with flr 3
							// writes its own id to floor 0 and null to floors 1 and 2.
							floorWriter[m].add(i, floorPath[m] == null ? null : (String)floorPath[m]);
						}
					} catch (StackOverflowError e){
						FRContext.getLogger().error("dead circle at row:" + i, e);
						continue;
					}
				}
				for(int i = 0; i < flr; i++){
					// Floor files are saved before the writers are cleared, and the readers are
					// released only after every row is processed.
					floorWriter[i].save();
					floorWriter[i].clear();
				}
				idMap.clear();
				columnIndexReader.clear();
				idReader.clear();
				pIdReader.clear();
				list.clear();
			} else if(allFields[idIndex].getType() == 0){
				//类型为数值，按照数值的方式处理
				File file = new File(path,  "group_number_" + allFields[idIndex].getFieldName() + ".fcube");
		        File file2 = new File(path,  "group_number_" + allFields[pIdIndex].getFieldName() + ".fcube");
				// The numeric branch mirrors the string branch but reads and writes the
				// group_number_ files as doubles, and the writers need no column size.
				DoubleNIOReader idReader = new DoubleNIOReader(file);
				DoubleNIOReader pIdReader = new DoubleNIOReader(file2);
		    	File f = new File(path,  "group_" + allFields[idIndex].getFieldName() + ".fcube");
		    	SortNIOReadDoubleList list = new SortNIOReadDoubleList(f, allRowCountLong[idIndex]);
		    	GroupValueIndexReader columnIndexReader = new GroupValueIndexReader(AbstractIndexTable.createColumnIndexPath(path, idIndex), allRowCountLong[idIndex]);
		    	NumberReadGroupMap idMap = new NumberReadGroupMap(list, columnIndexReader);
				int flr = getColumnLength();
				DoubleNIOWriter[] floorWriter = new DoubleNIOWriter[flr];
				for(int i = 0; i < flr; i++){
					File file4 = new File(path,  "group_number_" + getFieldName(i) + ".fcube");
					floorWriter[i] = new DoubleNIOWriter(file4);
				}
				for(long i = 0; i < rowCount; i++){
					try{
						ArrayList<Double> idList = new ArrayList<Double>();
						Double [] floorPath = new Double[flr];
						dealWithID(flr, i, idList, idMap, idReader, pIdReader);
						int j = idList.size();
						int k = 0;
						while(j > 0 && k < idList.size()){ //调整顺序
							floorPath[k] = idList.get(j - 1);
							j--;
							k++;
						}
						for(int m = 0; m < flr; m++){
							floorWriter[m].add(i, floorPath[m] == null ? null : floorPath[m]);
						}
					} catch (StackOverflowError e){
						FRContext.getLogger().error("dead circle at row:" + i, e);
						continue;
					}
				}
				for(int i = 0; i < flr; i++){
					floorWriter[i].save();
					floorWriter[i].clear();
				}
				idMap.clear();
				columnIndexReader.clear();
				idReader.clear();
				pIdReader.clear();
				list.clear();
			} else if(allFields[idIndex].getType() == 3){
				//类型为时间，暂时不处理
			}
		}
	}

	/**
	 * Recursive depth-first walk. It adds the row's id, then visits every row whose id equals this
	 * row's parent id. Recursion ends at a null id, a null parent, a parent id absent from the
	 * map, or when idList already holds flr entries.
	 */
	private void dealWithID(final int flr, long i, final List<String> idList,
			final StringReadGroupMap idMap, FixedStringReader idReader, FixedStringReader pIdReader) {
		String id = idReader.get(i);
		// The size check bounds the recursion depth to flr levels, because every deeper call first
		// adds one id.
		if (null == id || idList.size() >= flr) {
			return;
		}
		
		idList.add(id);
		final FixedStringReader fIdReader = idReader;
		final FixedStringReader fPIdReader = pIdReader;
		String pId = fPIdReader.get(i);
		if(null == pId){
			return;
		}
		// Looks up a single key, so only the first result element is used; a missing parent id
		// ends the walk with the ids gathered so far.
		GroupValueIndex gi = idMap.get(new String[]{pId})[0];
		if (gi == null) {
			return;
		}
		// The action always returns true, so every matching row is visited; once idList is full
		// the remaining calls return immediately.
		gi.BrokenableTraversal(new BrokenTraversalAction() {
			
			@Override
			public boolean actionPerformed(int row) {
				dealWithID(flr, row, idList, idMap, fIdReader, fPIdReader);
				return true;
			}
		});
	}
	
	/**
	 * Same walk over double columns, where NaN plays the role of null for both the id and the
	 * parent id.
	 */
	private void dealWithID(final int flr, long i, final ArrayList<Double> idList,
			final NumberReadGroupMap idMap, DoubleNIOReader idReader, DoubleNIOReader pIdReader) {
		final double id = idReader.get(i);
		if (Double.isNaN(id) || idList.size() >= flr) {
			return;
		}
		
		idList.add(new Double(id));
		final DoubleNIOReader fIdReader = idReader;
		final DoubleNIOReader fPIdReader = pIdReader;
		double pId = fPIdReader.get(i);
		if(Double.isNaN(pId)){
			return;
		}
		GroupValueIndex gi = idMap.get(new Double[]{new Double(pId)})[0];
		if (gi == null) {
			return;
		}
		gi.BrokenableTraversal(new BrokenTraversalAction() {
			
			@Override
			public boolean actionPerformed(int row) {
				dealWithID(flr, row, idList, idMap, fIdReader, fPIdReader);
				return true;
			}
		});
	}
	
	/**
	 * 创建简单同层树层级表,返回其列数
	 * 
	 * @param rs
	 * @param clz 列类型
	 * @throws Exception
	 */
	public static int createTree(ResultSet rs, Class<String> clz) throws Exception {
		// Builds the full preview model only to report its column count.
		DataModel dm = createPreviewTableData(rs, clz);
		return dm.getColumnCount();
	}
	
	/**
	 * 创建简单同层树层级表,用于预览
	 * 
	 * @param rs
	 * @param clz 列类型
	 * @throws SQLException
	 */
	public static DataModel createPreviewTableData(ResultSet rs, Class<String> clz) throws SQLException {
		// Copies the first two result-set columns of each row into columns a and b, both declared
		// with clz, and consumes the ResultSet to its end.
		EmbeddedTableData ted = new EmbeddedTableData();
		ted.addColumn("a", clz);
		ted.addColumn("b", clz);
		while(rs.next()){
			Object a = rs.getObject(1);
			Object b = rs.getObject(2);
			List<Object> l = new ArrayList<Object>();
			l.add(a);
			l.add(b);
			ted.addRow(l);
		}
		// Columns 0 and 1 are passed, the positions of a and b, so a is the id-like column and b
		// the parent column.
		return new RecursionDataModel(ted.createDataModel(Calculator.createCalculator()), 0 ,1);
	}
	
	/**
	 * Same conversion, taking columns 0 and 1 of an existing DataModel instead of a ResultSet.
	 */
	public static DataModel createPreviewTableData(DataModel dm, Class<String> clz) throws Exception {
		EmbeddedTableData ted = new EmbeddedTableData();
		ted.addColumn("a", clz);
		ted.addColumn("b", clz);
		for(int i = 0; i < dm.getRowCount(); i++){
			Object a = dm.getValueAt(i, 0);
			Object b = dm.getValueAt(i, 1);
			List<Object> l = new ArrayList<Object>();
			l.add(a);
			l.add(b);
			ted.addRow(l);
		}
		return new RecursionDataModel(ted.createDataModel(Calculator.createCalculator()), 0 ,1);
	}

    /**
     * 创建简单同层树层级表,用于获取关系预览数据
     * @param cubeTable
     * @param cn1
     * @param cn2
     * @throws SQLException
     */
    public static DataModel createPreviewTableData(CubeTable cubeTable, String cn1, String cn2, Class<String> clz) throws SQLException {
        // Same conversion, reading the cube columns named cn1 and cn2 row by row through
        // getRowValue.
        EmbeddedTableData ted = new EmbeddedTableData();
        int index1  = cubeTable.getColumnIndex(cn1);
        int index2 = cubeTable.getColumnIndex(cn2);
        ted.addColumn("a", clz);
        ted.addColumn("b", clz);
        for(int i = 0; i < cubeTable.getRowCount(); i++){
            Object a = cubeTable.getRowValue(index1, i);
            Object b = cubeTable.getRowValue(index2, i);
            List<Object> l = new ArrayList<Object>();
            l.add(a);
            l.add(b);
            ted.addRow(l);
        }
        return new RecursionDataModel(ted.createDataModel(Calculator.createCalculator()), 0 ,1);
    }

    /**
     * 返回ID
     */
    @Override
    public String getIdFieldName() {
        return idFieldName;
    }
    
    /**
     * Requires connection, table, id, parent-id and floors keys; schema_name is optional. Each
     * floors entry is read as a plain string and appended in order.
     */
    public static final BITwoFieldUnionRelation parseJson(JSONObject jsonObject) throws JSONException{
    	String connName = jsonObject.getString("connection_name");
    	String tableName = jsonObject.getString("table_name");
    	String schemaName = jsonObject.has("schema_name") ? jsonObject.getString("schema_name") : null;
    	String idFieldName = jsonObject.getString("id_field_name");
    	String parentIdFieldName = jsonObject.getString("parentid_field_name");
    	JSONArray floors = jsonObject.getJSONArray("floors");
    	BITwoFieldUnionRelation relation = new BITwoFieldUnionRelation(connName, schemaName, tableName, idFieldName, parentIdFieldName);
    	for(int i = 0; i < floors.length(); i++){
    		String floor = floors.getString(i);
    		relation.pushFloorName(floor);
    	}
    	return relation;
    }

	/**
	 * Uses the same fields as hashCode in a different order; floorNameList needs no null check
	 * here because it is initialised at declaration.
	 */
	@Override
	public int getColumnChangedHashCode() {
		int prime = 31;
		int result = super.getColumnChangedHashCode();
		result = prime * result + (idFieldName == null ? 0 : idFieldName.hashCode());
		result = prime * result + (parentIdFieldName == null ? 0 : parentIdFieldName.hashCode());
		result = prime * result + floorNameList.hashCode();
		return result;
	}
	
	/**
	 * Builds the two-column query by string concatenation, id column first. With schema null,
	 * table T and fields ID and PID, the result is "select ID, PID from T".
	 */
	@Override
	public String createQueryPattern(){
		return "select " + idFieldName + ", " + parentIdFieldName + " from " + (schemaName == null ? "" : schemaName + ".") + tableName;
	}
	
	/**
	 * Only the id and parent-id columns are read from the source table; floor names are output
	 * columns.
	 */
	@Override
	public String[] getUsedFieldNames(){
		return new String[]{this.idFieldName, this.parentIdFieldName};
	}
}
