/*
 * Builds MiningStream objects from report dimensions and summary targets. fields2Stream and
 * session2Stream follow the same steps: mark dimensions nominal and targets numeric, record date
 * grouping, collect names, list each dimension's distinct values from the cube group index, and
 * give each target one placeholder value. They then query a main node and a second node that may
 * be filtered. All attribute arrays hold dimensions first, then targets. The remaining helpers
 * export field descriptions as string arrays and strip mining targets.
 */
package com.fr.bi.mining.general;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.alg.preprocessing.Node2Instances;
import com.fr.bi.report.data.dimension.BIDateDimension;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.dimension.BIStringDimension;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.widget.TableWidget;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WidgetDealer {
    /**
     * The class only offers static methods.
     */
    private WidgetDealer() {

    }

	/**
	 * Passing a null filter makes nodeT a second, unfiltered query.
	 */
	public static MiningStream fields2Stream(BIDimension[] dimensions, BISumaryTarget[] targets, int[] attrUse, double[] paras) {
		return fields2Stream(dimensions, targets, null, attrUse, paras);
	}
	
	public static MiningStream fields2Stream(BIDimension[] dimensions, BISumaryTarget[] targets, TargetFilter targetFilter, int[] attrUse, double[] paras) {

		CubeIndexManager indexManager = CubeIndexManager.getInstance();
		int dimLen = dimensions.length;
		int targetLen = targets.length;
		// Position i is dimension i when i < dimLen, else target i - dimLen. For example, 2
		// dimensions and 3 targets give length 5, with the targets at 2 to 4.
		int[] attrClass = new int[dimLen + targetLen];
		int[] attrGroup = new int[dimLen + targetLen];
		String[] attrNames = new String[dimLen + targetLen];
		LinkedList<String>[] attrValues = new LinkedList[dimLen + targetLen];

		// 建立类型、义项、规模信息
		for (int i = 0; i < dimLen + targetLen; i++) {
			attrClass[i] = i < dimLen ? MiningConstant.FieldType.NOMINAL : MiningConstant.FieldType.NUMERIC;
		}
		// attrGroup stays 0 for non-date dimensions and for every target.
		for (int i = 0; i < dimLen; i++) {
			ColumnKey columnKey = dimensions[i].createColumnKey(null);
			if (columnKey instanceof DateColumnKey) {
				attrGroup[i] = ((DateColumnKey) columnKey).getGroupDate();
			}
		}
		for (int i = 0; i < dimLen; i++) {
			attrNames[i] = dimensions[i].getName();
		}
		for (int i = dimLen; i < dimLen + targetLen; i++) {
			attrNames[i] = targets[i - dimLen].getName();
		}
		// Distinct values come from the group index keys. Date keys are rendered with the
		// dimension's group, and keys that are neither String nor DateKey are skipped.
		for (int i = 0; i < dimLen; i++) {
			attrValues[i] = new LinkedList<String>();
			ColumnKey columnKey = dimensions[i].createColumnKey(null);
			CubeCollectionGetter groupingResults = indexManager.getTableIndex(columnKey).loadGroup(columnKey, new BITableRelation[0]);
			for (Map.Entry entry : (Set<Map.Entry>) groupingResults.entrySet()) {
				Object key = entry.getKey();
				if (key instanceof String) {
					String e = (String) key;
					attrValues[i].add(e);
				}
				if (key instanceof DateKey) {
					String e = Node2Instances.getDateString(attrGroup[i], (DateKey)key);
					attrValues[i].add(e);
				}
			}
		}
		// Numeric attributes get one placeholder entry instead of a value list.
		for (int i = dimLen; i < dimLen + targetLen; i++) {
			attrValues[i] = new LinkedList<String>();
			attrValues[i].add("number_attr");
		}

		// 建立数据表
		Node node = indexManager.queryTargetNode(targets, dimensions);
		Node nodeT;
		if (targetFilter != null) {
			nodeT = indexManager.queryTargetNodeWithFilter(targets, dimensions, targetFilter);
		} else {
			nodeT = indexManager.queryTargetNode(targets, dimensions);
		}

		// 实例化挖掘数据流
		MiningStream stream = new MiningStream(paras, attrUse, attrClass, attrGroup, attrNames, attrValues, node, nodeT);

		return stream;
	}

	public static MiningStream session2Stream(BIDesignSessionIDInfo se, int[] attrUse, double[] paras) {

		// The widget is found by the fixed name MINING_WIDGET, and the cast requires it to be a
		// TableWidget.
		TableWidget widget = (TableWidget)se.getBIReport().getWidgetByName(MiningConstant.TERMINAL_NAMES.MINING_WIDGET);
		
		// 构建挖掘数据流
		
		CubeIndexManager indexManager = CubeIndexManager.getInstance();
		BIDimension[] dimensions = widget.getDimensions();
		BISumaryTarget[] targets = widget.getTargets();
		// When both flags hold, the last target is dropped. For example, 4 targets leave the first
		// 3.
		if(se.isMiningPreviewed() && se.isPredictionTarget()){
			BISumaryTarget[] tmpTargets = new BISumaryTarget[targets.length - 1];
			for(int i = 0; i < tmpTargets.length; i++){
				tmpTargets[i] = targets[i];
			}
			targets = tmpTargets;
		}
		int dimLen = dimensions.length;
		int targetLen = targets.length;
		int[] attrClass = new int[dimLen + targetLen];
		int[] attrGroup = new int[dimLen + targetLen];
		String[] attrNames = new String[dimLen + targetLen];
		LinkedList<String>[] attrValues = new LinkedList[dimLen + targetLen];

		// 建立类型、义项、规模信息
		for (int i = 0; i < dimLen + targetLen; i++) {
			attrClass[i] = i < dimLen ? MiningConstant.FieldType.NOMINAL : MiningConstant.FieldType.NUMERIC;
		}
		for (int i = 0; i < dimLen; i++) {
			ColumnKey columnKey = dimensions[i].createColumnKey(null);
			if (columnKey instanceof DateColumnKey) {
				attrGroup[i] = ((DateColumnKey) columnKey).getGroupDate();
			}
		}
		for (int i = 0; i < dimLen; i++) {
			attrNames[i] = dimensions[i].getName();
		}
		for (int i = dimLen; i < dimLen + targetLen; i++) {
			attrNames[i] = targets[i - dimLen].getName();
		}
		for (int i = 0; i < dimLen; i++) {
			attrValues[i] = new LinkedList<String>();
			ColumnKey columnKey = dimensions[i].createColumnKey(null);
			CubeCollectionGetter groupingResults = indexManager.getTableIndex(columnKey).loadGroup(columnKey, new BITableRelation[0]);
			for (Map.Entry entry : (Set<Map.Entry>) groupingResults.entrySet()) {
				Object key = entry.getKey();
				if (key instanceof String) {
					String e = (String) key;
					attrValues[i].add(e);
				}
				if (key instanceof DateKey) {
					String e = Node2Instances.getDateString(attrGroup[i], (DateKey)key);
					attrValues[i].add(e);
				}
			}
		}
		for (int i = dimLen; i < dimLen + targetLen; i++) {
			attrValues[i] = new LinkedList<String>();
			attrValues[i].add("number_attr");
		}

		// 建立数据表
		Node node = indexManager.queryTargetNode(targets, dimensions);
		Node nodeT;
		// Any non-empty filter map selects the first TargetFilter in the list stored under
		// DATA_FILTER.
		if (se.getFilterMap().size() > 0) {
			nodeT = indexManager.queryTargetNodeWithFilter(targets, dimensions, (TargetFilter) ((List) se.getFilterMap().get(MiningConstant.TERMINAL_NAMES.DATA_FILTER)).get(0));
		} else {
			// Here nodeT is the same object as node, whereas fields2Stream runs a second query.
			nodeT = node;
		}

		// 实例化挖掘数据流
		MiningStream stream = new MiningStream(paras, attrUse, attrClass, attrGroup, attrNames, attrValues, node, nodeT);
		return stream;
	}

	public static void writeMiningXML(String sessionID, MiningStream stream, BIDimension[] dimensions, BISumaryTarget[] targets, TargetFilter filter) {
	}

	/**
	 * The group type is stored as a decimal string. Any dimension that is not a BIStringDimension
	 * is cast to BIDateDimension.
	 */
	public static String[] getFieldInfo(BIDimension dimension) {
		String[] fieldInfo = new String[MiningConstant.DIMENSION_INFO.INFO_LENGTH];
		fieldInfo[MiningConstant.DIMENSION_INFO.FIELD_NAME] = dimension.getName();
		fieldInfo[MiningConstant.DIMENSION_INFO.TABLE_NAME] = dimension.getColumn().getTableName();
		fieldInfo[MiningConstant.DIMENSION_INFO.DB_NAME] = dimension.getColumn().getDbName();
		fieldInfo[MiningConstant.DIMENSION_INFO.SCHEMA] = dimension.getColumn().getSchema();
		String groupType;
		if (dimension instanceof BIStringDimension) {
			int group = ((BIStringDimension) dimension).getGroupType();
			groupType = group + "";
		} else {
			int group = ((BIDateDimension) dimension).getGroup();
			groupType = group + "";
		}
		fieldInfo[MiningConstant.DIMENSION_INFO.GROUP_TYPE] = groupType;
		return fieldInfo;
	}

	/**
	 * Only a BIDimensionTarget fills the table, database, schema and sum-type slots. For other
	 * targets those slots stay null.
	 */
	public static String[] getFieldInfo(BISumaryTarget target) {
		String[] fieldInfo = new String[MiningConstant.TARGET_INFO.INFO_LENGTH];
		fieldInfo[MiningConstant.TARGET_INFO.FIELD_NAME] = target.getName();
		if (target instanceof BIDimensionTarget) {
			BIDimensionTarget t = (BIDimensionTarget) target;
			fieldInfo[MiningConstant.TARGET_INFO.TABLE_NAME] = t.getSumary().getTableName();
			fieldInfo[MiningConstant.TARGET_INFO.DB_NAME] = t.getSumary().getDbName();
			fieldInfo[MiningConstant.TARGET_INFO.SCHEMA] = t.getSumary().getSchema();
			fieldInfo[MiningConstant.TARGET_INFO.SUM_TYPE] = target.getSuamryType();
		}
		return fieldInfo;
	}

	/**
	 * Keeps non-mining targets in their original order. For example, [a, m, b] with m marked as
	 * mining gives [a, b], and an empty input gives an empty array.
	 */
	public static BISumaryTarget[] removeMiningTarget(BISumaryTarget[] targets){
		LinkedList<BISumaryTarget> nMTarget = new LinkedList<BISumaryTarget>();
		for(int i = 0; i < targets.length; i++){
			if(!targets[i].isMiningTarget()){
				nMTarget.add(targets[i]);
			}
		}
		BISumaryTarget[] newTarget = new BISumaryTarget[nMTarget.size()];
		for(int i = 0; i < newTarget.length; i++){
			newTarget[i] = nMTarget.get(i);
		}
		return newTarget;
	}

}
