/*
 * Wraps a trained mining stream as a BI table definition. The constructor copies attribute usage
 * and parameters from the stream and builds a BITable with one column per stream attribute plus a
 * prediction column. writeXML saves the name, user ID, parameters, model matrix, attribute arrays,
 * dimensions and targets. readXML handles the reader's current child node on each call and
 * restores those fields. setStream then rebuilds a MiningStream from the restored fields, while
 * table2Stream builds one from the dimensions and targets.
 */
package com.fr.bi.data.db;

import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.mining.arith.MatrixArith;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.mining.general.WidgetDealer;
import com.fr.bi.report.data.dimension.BIDateDimension;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.dimension.BIStringDimension;
import com.fr.bi.report.data.group.StringGroup;
import com.fr.bi.report.data.target.BICounterTarget;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BINumberTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.general.ComparatorUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.sql.Types;
import java.util.LinkedList;

public class MiningTable extends BIAbstractTableDefine {
    private static final long serialVersionUID = 5302347280160869376L;
    public static final String XML_TAG = "__FR_BI_MINING__";
    
	
	private static final int COLUMN_SIZE = 20;
	private static final String PREDICTION = "_Prediction";
	/**
	 * Transient, so it is not serialised; setTable rebuilds it from the stream.
	 */
	private transient BITable table;
	
	private MiningStream stream;
	
	private BIDimension[] dimensions;
	private BISumaryTarget[] targets;
	
	/**
	 * These lists grow on each readXML call; the dimensions and targets arrays are rebuilt from
	 * them.
	 */
	private LinkedList<BIDimension> dimensionList = new LinkedList<BIDimension>();
	private LinkedList<BISumaryTarget> targetList = new LinkedList<BISumaryTarget>();
	
	
	/**
	 * The constructor fills only paras and attrUse from the stream; readXML fills all six;
	 * setStream reads them back into a new stream.
	 */
	private  double paras[];
	private  int attrUse[];
	private  int attrClass[];
	private  int attrGroups[];
	private  String attrNames[];
	private  LinkedList<String> attrValues[];
	
	/**
	 * Leaves stream and table null, so setStream must run before writeXML, which reads
	 * getStream().
	 */
	public MiningTable() {
	}
	
	public MiningTable(String tableName, long userID, MiningStream stream) {
		this.stream = stream;
		this.setTableName(tableName);
		// Must follow both lines above: setColumns reads the stream, and the BITable takes its
		// name from getTableName().
		this.setTable();
		this.attrUse = stream.getAttrUse();
		this.paras = stream.getParas();
		this.userID = userID;
	}
	
	public MiningStream getStream() {
		return stream;
	}
	
	//模型矩阵
	private  double model[][];
	//用户ID
	private long userID;
	
	
	@Override
	public String getDbName() {
		return XML_TAG;
	}
	
	public BITable getTable(){
		return table;
	}
	
	@Override
	public void readXML(XMLableReader reader) {
        
        // When the reader is not on a child node, only the array rebuild at the end runs.
        if(reader.isChildNode()){
        	String tagName = reader.getTagName();
            if(ComparatorUtils.equals(tagName, "name")){
            	this.setTableName(reader.getAttrAsString("tableName", ""));
            	
            }
            // A plain if rather than else-if, so a "name" node is also tested against every later
            // tag, matching none. A missing userID parses the default "-99"; a non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            if (ComparatorUtils.equals(tagName, "userID")){
            	 this.userID = Long.valueOf(reader.getAttrAsString("userID", "-99"));
            } else if(ComparatorUtils.equals(tagName, "paras")){
         	   this.paras = MatrixArith.SS2D1(reader.getAttrAsString("paras", ""));
            } else if(ComparatorUtils.equals(tagName, "model")){
           	   this.model = MatrixArith.SS2D(reader.getAttrAsString("matrix", ""));
            } else if(ComparatorUtils.equals(tagName, "attr")){
            	this.attrUse = MatrixArith.SS2I1(reader.getAttrAsString("attrUse", ""));
            	this.attrClass = MatrixArith.SS2I1(reader.getAttrAsString("attrClass", ""));
            	this.attrGroups = MatrixArith.SS2I1(reader.getAttrAsString("attrGroups", ""));
            	this.attrNames = MatrixArith.SS2S1(reader.getAttrAsString("attrNames", ""));
            	this.attrValues = MatrixArith.SS2L2(reader.getAttrAsString("attrValues", ""));
            } else if(ComparatorUtils.equals(tagName, "dimension")){
            	String dimensionType = reader.getAttrAsString("dimensionType", "");
            	String fieldName = reader.getAttrAsString("fieldName", "");
                String tableName = reader.getAttrAsString("tableName", "");
                String dbName = reader.getAttrAsString("DBName", "");
                String schema = reader.getAttrAsString("schema", "");
            	BIDimension dim;
            	// "string" gives a string dimension; any other type, including an empty one, a date
            	// dimension. Both keep the field details.
            	BIDataColumn column = new BIDataColumn(dbName,schema,tableName,fieldName,5,255);
            	if(dimensionType.equals("string")){
            		StringGroup strGroup = new StringGroup();
            		dim = new BIStringDimension(fieldName,column,strGroup);
            	}else{
            		dim = new BIDateDimension(fieldName,column);
            	}
            	dimensionList.add(dim);
            } else if(ComparatorUtils.equals(tagName, "target")){
            	String targetType = reader.getAttrAsString("targetType", "");
            	String fieldName = reader.getAttrAsString("fieldName", "");
                String tableName = reader.getAttrAsString("tableName", "");
                String dbName = reader.getAttrAsString("DBName", "");
                String schema = reader.getAttrAsString("schema", "");
                String summaryType = reader.getAttrAsString("summaryType", "");
            	BIDimensionTarget target;
            	
            	// Only "number" keeps the field details; any other type gives a BICounterTarget,
            	// and the field name, table, database, schema and summary type read above are
            	// dropped.
            	if(targetType.equals("number")){
            		BIDataColumn column = new BIDataColumn(dbName,schema,tableName,fieldName,0,0);
            		target = new BINumberTarget(fieldName,column,summaryType);
            	}else{
            		target = new BICounterTarget();
            	}
            	targetList.add(target);
            }
        }

        // Rebuilt on every call from the whole lists, so the arrays hold everything read so far in
        // document order; after two dimension nodes and one target node, dimensions has length 2
        // and targets length 1.
        dimensions = new BIDimension[dimensionList.size()];
	    	for(int i = 0; i<dimensionList.size(); i++){
	    		dimensions[i] = dimensionList.get(i);
	    	}
	    
	    	targets = new BISumaryTarget[targetList.size()];
	    	for(int i = 0; i<targetList.size(); i++){
	    		targets[i] = targetList.get(i);
	    	}
	}
	
	
	
	
	@Override
	public void writeXML(XMLPrintWriter writer) {
		// Needs a non-null stream and non-null dimensions and targets arrays. The paras, model and
		// attr values come from the stream, not from this object's fields.
		writer.startTAG(XML_TAG);
		String tag = "name";
		writer.startTAG(tag);
		writer.attr("tableName", this.getTableName());
		writer.end();
		tag = "userID";
		writer.startTAG(tag);
		writer.attr("userID", this.userID);
		writer.end();
		tag = "paras";
		writer.startTAG(tag);
		writer.attr("paras", MatrixArith.D2SS(getStream().getParas()));
		writer.end();
		tag = "model";
		writer.startTAG(tag);
		writer.attr("matrix", MatrixArith.D2SS(getStream().outputModel()));
		writer.end();
		tag = "attr";
		writer.startTAG(tag)
			.attr("attrUse", MatrixArith.I2SS(getStream().getAttrUse()))
			.attr("attrClass", MatrixArith.I2SS(getStream().getAttrClass()))
			.attr("attrGroups", MatrixArith.I2SS(getStream().getAttrGroup()))
			.attr("attrNames", MatrixArith.S2SS(getStream().getAttrNames()))
			.attr("attrValues", MatrixArith.L2SS(getStream().getAttrValues()));
		writer.end();
		for(int i=0;i<dimensions.length; i++){
			// The first four entries are field name, table, database and schema. The fifth is
			// written as groupType for dimensions and as summaryType for targets.
			String arr[] = WidgetDealer.getFieldInfo(dimensions[i]);
			String dimensionType;
			// Any dimension that is not a string dimension is written as "date", which readXML
			// turns back into a date dimension.
			if(dimensions[i] instanceof BIStringDimension)
				dimensionType = "string";
			else
				dimensionType = "date";
			tag = "dimension";
			writer.startTAG(tag)
				  .attr("dimensionType",dimensionType)
				  .attr("fieldName", arr[0])
				  .attr("tableName", arr[1])
				  .attr("DBName", arr[2])
				  .attr("schema", arr[3])
				  .attr("groupType", arr[4]);
			writer.end();
		}
		for(int i=0;i<targets.length; i++){
			String arr[] = WidgetDealer.getFieldInfo(targets[i]);
			String targetType;
			if(targets[i] instanceof BINumberTarget)
				targetType = "number";
			else
				targetType = "counter";
			tag = "target";
			writer.startTAG(tag)
				  .attr("targetType",targetType)
				  .attr("fieldName", arr[0])
				  .attr("tableName", arr[1])
				  .attr("DBName", arr[2])
				  .attr("schema", arr[3])
				  .attr("summaryType", arr[4]);
			writer.end();
		}
		writer.end();
	}
	/**
	 * Adds one column per attribute in stream order, then a prediction column for the attribute at
	 * getPID(). Class 0 gives FLOAT, 1 gives VARCHAR, 2 gives DATE and any other class gives
	 * FLOAT. Every column is non-dimension with size 20. For example, names ["age","city"],
	 * classes [0,1] and PID 1 give age FLOAT, city VARCHAR and city_Prediction VARCHAR.
	 */
	private void setColumns(){
		String name;
		String showName;
		int type = Types.FLOAT;
		boolean isDim = false;
		// The loop is bounded by the attrClass length, so attrNames must be at least as long.
		int len = stream.getAttrClass().length;
		//统计工作
		for(int i = 0;i<len;i++){
			name = stream.getAttrNames()[i];
			showName = name;
			switch (stream.getAttrClass()[i]){
				case 0:
					type = Types.FLOAT;
					break;
				case 1:
					type = Types.VARCHAR;
					break;
				case 2:
					type = Types.DATE;
					break;
				default:
					type = Types.FLOAT;
					break;
			}

			table.addColumn(new BIColumn(name,showName,type,isDim,COLUMN_SIZE));
		}
		//预测工作
		name = stream.getAttrNames()[stream.getPID()] + PREDICTION;
		showName = name;
		switch (stream.getAttrClass()[stream.getPID()]){
			case 0:
				type = Types.FLOAT;
				break;
			case 1:
				type = Types.VARCHAR;
				break;
			case 2:
				type = Types.DATE;
				break;
			default:
				type = Types.FLOAT;
				break;
		}

		table.addColumn(new BIColumn(name,showName,type,isDim,COLUMN_SIZE));
		
	}
	
	@Override
	public void setTableName(String tableName){
		super.setTableName(tableName);
	}
    
    /**
     * Replaces any earlier table, and needs the stream and table name already set.
     */
    public void setTable() {
        table = new BITable(null, getTableName(), getTableName());
        setColumns();//统计工作+预测工作
    }
    
    public long getUserID() {
        return userID;
    }
    
    @Override
    public Object clone() {
        return super.clone();
    }
    
    public void setDimensions(BIDimension[] dims){
    	this.dimensions = dims;
    }
    public void setTargets(BISumaryTarget[] targets){
    	this.targets = targets;
    }
    
    public BIDimension[] getDimensions(){
		return this.dimensions;
    }
    
    public BISumaryTarget[] getTargets(){
    	return this.targets;
    }
    
    
    /**
     * Builds a new stream from the current dimensions, targets, attrUse and paras without changing
     * this object's stream field.
     */
    public MiningStream table2Stream(){
    	MiningStream stream = WidgetDealer.fields2Stream(dimensions,targets,attrUse,paras);
    	return stream;
    }
    
    public void setStream(){
    	int len;
    	MiningStream stream = new MiningStream();
    	// Attribute count is dimensions plus targets, so for example 3 dimensions and 2 targets
    	// give 5. This needs the arrays that readXML or the setters provide.
    	len = this.dimensions.length + this.targets.length;
    	stream.setLen(len, 0);
    	stream.newAttrRange(len);
    	stream.setParas(this.paras);
    	stream.inputAttrClass(this.attrClass);
    	stream.inputAttrNames(this.attrNames);
    	stream.inputAttrUse(this.attrUse);
    	stream.inputAttrValues(this.attrValues);
    	stream.inputAttrGroup(this.attrGroups);
    	stream.setModel(this.model);
    	// the model is already built
    	stream.setState(1);
    	stream.setAlg();
    	// Replaces the stream given to the constructor, if any.
    	this.stream = stream;
    }
    
}
