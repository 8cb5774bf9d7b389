/*
 * Holds the BI table-relation configuration as one process-wide object that is saved to and loaded
 * from an XML resource file. State comes in two copies: a "setting" side that configuration calls
 * edit, and an "analysis" side that the relation and key queries read. The Generating* methods
 * give the cube generator clones of the setting side, and finishGenerateCubes copies the
 * generator's result into the analysis side and the key-index maps. readXML and writeXML map each
 * field to a child tag, and most mutators save by passing the shared instance to the environment's
 * writeResource. A map from user to creator to old id to new ids is also kept, and on write it is
 * flattened into an embedded table.
 */
package com.fr.bi.aconfig;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.fieldrelation.BIAddedColumns;
import com.fr.bi.aconfig.fieldrelation.BIFieldUnionRelation;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.CubeGeneratingObjects;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Extends XMLFileManager, so readXMLFile in getInstance fills the fields through readXML, and
 * writeResource saves them through writeXML under the name that fileName returns.
 */
public class BIConnectionManager extends XMLFileManager {
	/**
	 * Root tag opened and closed by writeXML; readXML only dispatches on the child tags below it.
	 */
	private static final String XML_TAG = "BITableConnection";

    
	/**
	 * The shared instance. It is null until the first getInstance and is set back to null by
	 * envChanged.
	 */
	private static BIConnectionManager manager;
	static{
		// Registered once when the class loads, so an environment switch forces the next
		// getInstance to build a new manager and read that environment's file.
		GeneralContext.addEnvChangedListener(new EnvChangedListener(){

			@Override
			public void envChanged() {
				BIConnectionManager.envChanged();
			}
			
		});
	}
	/**
	 * Relations edited through the settingUse* methods and written under setting_relation. readXML
	 * also fills this set from bare BITableRelation and BITableFieldRelation tags.
	 */
	private HashSet<BITableFieldRelation> currentSettingRelationSet = new HashSet<BITableFieldRelation>();
	/**
	 * Relations used for analysis. finishGenerateCubes replaces the whole set, and
	 * getAllConnectionAndFormulaChanges compares it with the setting set.
	 */
	private HashSet<BITableFieldRelation> analysisUseRelationSet = new HashSet<BITableFieldRelation>();
	private BIAddedColumns currentSettingfieldRelation = new BIAddedColumns();
	/**
	 * The analysis-side added columns. Their union relations are turned into synthetic self
	 * relations by the iterator and key-test methods below.
	 */
	private BIAddedColumns analysisUsefieldRelation = new BIAddedColumns();
	private BILoginUserInfo currentUserInfo;
	private BILoginUserInfo analysisUserInfo;
	/**
	 * All stored relations. The two maps below index the same relations by the key of their
	 * primary table and of their foreign table.
	 */
	private Set<BITableRelation> connectionSet = new HashSet<BITableRelation>();
	private Map<BITableKey, Set<BITableRelation>> primaryKeyMap = new HashMap<BITableKey, Set<BITableRelation>>();
	private Map<BITableKey, Set<BITableRelation>> foreignKeyMap = new HashMap<BITableKey, Set<BITableRelation>>();
	private Map<BITableKey, FieldExcelColumn> tableExcel = new HashMap<BITableKey, FieldExcelColumn>();
	/**
	 * A pending Excel column that saveExcelView commits. It is transient and writeXML does not
	 * write it.
	 */
	private transient FieldExcelColumn lastExcel;
	/**
	 * One entry per connection, grown with ArrayUtils.add when a new connection name is first
	 * saved or read.
	 */
	private BITranslatedDB[] translatedDB = new BITranslatedDB[0];
	/**
	 * Nested as user id, then creator id, then old id, then the set of new ids made from that old
	 * id.
	 */
	private Map<Long, Map<Long, Map<Long, Set<Long>>>> id_new_map =new HashMap<Long, Map<Long,Map<Long, Set<Long>>>>();
	
	/**
	 * Records newId as derived from id for userId and then saves the whole manager; a write
	 * failure is thrown to the caller. Chains collapse to their root: after (u,c,1,2) the map
	 * holds {1:[2]}, and a later (u,c,2,3) finds 2 in the set under key 1 and stores 3 there,
	 * giving {1:[2,3]}.
	 */
	public synchronized void addIDLink(long userId,long createby,long id,long newId) throws Exception {
		Map<Long, Map<Long, Set<Long>>> createby_id_map = id_new_map.get(userId);
		if(createby_id_map==null){
			createby_id_map=new HashMap<Long, Map<Long,Set<Long>>>();
			id_new_map.put(userId, createby_id_map);
		}
		// use the creator under which this id is already recorded as a new id
		Iterator<Entry<Long, Map<Long, Set<Long>>>> it = createby_id_map.entrySet().iterator();
		// The label lets the first match leave both loops. If id appears under several creators,
		// HashMap iteration order decides which creator is used.
		outer:
		while(it.hasNext()){
			Entry<Long, Map<Long, Set<Long>>> entry  = it.next();
			Map<Long, Set<Long>> map = entry.getValue();
			Iterator<Entry<Long, Set<Long>>> ent = map.entrySet().iterator();
			while(ent.hasNext()){
				Entry<Long, Set<Long>> entry2 = ent.next();
				Set<Long> set = entry2.getValue();
				if(set!=null&&set.contains(id)){
					createby=entry.getKey();
					break outer;
				}
			}
		}
		Map<Long, Set<Long>> id_newid_map = createby_id_map.get(createby);
		if(id_newid_map==null){
			id_newid_map=new HashMap<Long, Set<Long>>();
			createby_id_map.put(createby, id_newid_map);
		}
		// Second lookup: if id is itself a new id under this creator, its old id becomes the key.
		// The lookup is one level deep only.
		Iterator<Entry<Long, Set<Long>>> ent = id_newid_map.entrySet().iterator();
		while(ent.hasNext()){
			Entry<Long, Set<Long>> entry = ent.next();
			Set<Long> set = entry.getValue();
			if(set!=null&&set.contains(id)){
				id=entry.getKey();
				break;
			}
		}
		// A missing set is created, and the set is put back in either case, so the entry exists
		// after the call.
		Set<Long> set = id_newid_map.get(id);
		if(set==null){
			set=new HashSet<Long>();
		}
		set.add(newId);
		id_newid_map.put(id, set);
		FRContext.getCurrentEnv().writeResource(getInstance());
	}
	/**
	 * Returns the live map, so changes made through it skip the synchronized methods and are not
	 * saved.
	 */
	public Map<BITableKey, FieldExcelColumn> getTableExcel() {
		return tableExcel;
	}
	/**
	 * For every user, this drops the entry keyed by id under this creator and removes id from each
	 * new-id set of that creator. Other creators are untouched, and sets left empty stay in the
	 * map. The manager is then saved and any write error is thrown.
	 */
	public synchronized void removeReportID(long createby,long id) throws Exception {
		Iterator<Entry<Long, Map<Long, Map<Long, Set<Long>>>>> it = id_new_map.entrySet().iterator();
		while(it.hasNext()){
			Entry<Long, Map<Long, Map<Long, Set<Long>>>> entry = it.next();
			Map<Long, Map<Long, Set<Long>>> createby_id_map = entry.getValue();
			Map<Long, Set<Long>> id_set_map = createby_id_map.get(createby);
			if(id_set_map!=null){
				id_set_map.remove(id);
				Iterator<Entry<Long, Set<Long>>>  it_set_map = id_set_map.entrySet().iterator();
				while(it_set_map.hasNext()){
					Entry<Long, Set<Long>> map = it_set_map.next();
					// A set under this creator that holds null would throw here, because it is
					// used without the null check that addIDLink makes.
					map.getValue().remove(id);
				}
			}
		}
		FRContext.getCurrentEnv().writeResource(getInstance());

	}
	/**
	 * Returns the live set of new ids, or null when the user, the creator or the old id is
	 * unknown. Unlike addIDLink, it does not redirect the creator or the id, so a lookup by an id
	 * that is itself a new id returns null. The local map shadows the field of the same name.
	 */
	public Set<Long> getNewID(long userId,long createby,long id){
		Map<Long, Map<Long, Set<Long>>> createby_id_map = id_new_map.get(userId);
		if(createby_id_map==null){
			return null;
		}
		Map<Long, Set<Long>> id_new_map =createby_id_map.get(createby);
		if(id_new_map==null){
			return null;
		}
		return id_new_map.get(id);
	}
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private BIConnectionManager() {
	}

	/**
	 * The static lock makes the first creation and its file read happen once, and callers never
	 * see a half-read manager.
	 */
	public synchronized static BIConnectionManager getInstance() {
		if (manager == null) {
			manager = new BIConnectionManager();
			manager.readXMLFile();
		}
		return manager;
	}

	public BILoginUserInfo analysisUseGetLoginUserInfo() {
		return analysisUserInfo;
	}

	public BILoginUserInfo settingUseGetLoginUserInfo() {
		return currentUserInfo;
	}

	/**
	 * Clones the current user info so later setting edits do not change the copy the generator
	 * holds. Returns null when there is no user info or the clone is refused.
	 */
	public BILoginUserInfo GeneratingUseGetLoginUserInfo() {
		try {
			BILoginUserInfo info = currentUserInfo != null ? (BILoginUserInfo) currentUserInfo
					.clone() : currentUserInfo;
			return info;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public synchronized void pushTableExcel(BITableKey key,
			FieldExcelColumn column) {
		tableExcel.put(key, column);
	}

	/**
	 * Stores the pending column only. Nothing is written to tableExcel until saveExcelView.
	 */
	public synchronized void setLasetSettedExcel(FieldExcelColumn lastExcel) {
		this.lastExcel = lastExcel;
	}

	/**
	 * Commits the pending column under its own key. lastExcel stays set afterwards, so
	 * getExcelName still prefers it.
	 */
	public synchronized void saveExcelView() {
		if (lastExcel != null) {
			pushTableExcel(lastExcel.getKey(), lastExcel);
		}
	}

	/**
	 * An unsaved pending column whose key equals the one asked for wins over the stored entry, so
	 * a name just edited shows before it is saved.
	 */
	public String getExcelName(BITableKey key) {
		if (lastExcel != null && ComparatorUtils.equals(lastExcel.getKey(), key)) {
			return lastExcel.getExcelName();
		} else {
			return tableExcel.get(key).getExcelName();
		}
	}

	public synchronized void removeTableExcel(BITableKey key) {
		tableExcel.remove(key);
	}

	public FieldExcelColumn getFieldExcelColumn(BITableKey key) {
		return tableExcel.get(key);
	}

	/**
	 * Locks on the shared instance. When called on that instance, this is the same monitor that
	 * the synchronized methods use.
	 */
	public void settingUseSetLoginUserInfo(BILoginUserInfo info) {
		synchronized (manager) {
			currentUserInfo = info;

		}
	}

	public BIAddedColumns analysisUseGetFieldRelation() {
		return analysisUsefieldRelation;
	}

	public BIAddedColumns settingUseGetFieldRelation() {
		return currentSettingfieldRelation;
	}

	/**
	 * Gives the generator its own copy of the setting columns. An empty BIAddedColumns is the
	 * fallback when cloning is refused.
	 */
	public BIAddedColumns GeneratingUseGetFieldRelation() {
		try {
			return (BIAddedColumns) currentSettingfieldRelation.clone();
		} catch (CloneNotSupportedException e) {
			return new BIAddedColumns();
		}
	}

	/**
	 * Replaces all analysis-side state and the key maps with those of the current generating
	 * object, then persists. Write errors are logged. The setting side is not touched.
	 */
	public void finishGenerateCubes() {
		synchronized (manager) {

			// The generator object named by CubeManager must already hold the finished snapshot,
			// because each field below is replaced by whatever its getter returns.
			CubeGeneratingObjects generatringObject = CubeManager
					.getCubeManager().getGeneratringObject();

			analysisUseRelationSet = generatringObject.getRelationSet();
			analysisUsefieldRelation = generatringObject.getFieldRelation();
			analysisUserInfo = generatringObject.getUserInfo();
			primaryKeyMap = generatringObject.getPrimaryKeyMap();
			foreignKeyMap = generatringObject.getForeignKeyMap();
			connectionSet = generatringObject.getConnectionSet();
			// Write errors are logged, not thrown, so the in-memory swap stays in place even when
			// saving fails.
			try {
				FRContext.getCurrentEnv().writeResource(manager);
			} catch (Exception e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}

		}
	}

	/**
	 * Adds r to connectionSet and indexes it under both table keys. A relation from table A
	 * (primary) to B (foreign) ends up in primaryKeyMap[A] and foreignKeyMap[B]. The sets are
	 * HashSets, so adding a relation twice leaves one entry.
	 */
	private void addKeyToRelationMap(BITableRelation r) {
		connectionSet.add(r);
		BITableKey primaryKey = r.getPrimaryKey().createKey();
		BITableKey foreignKey = r.getForeignKey().createKey();
		Set<BITableRelation> primarySet = primaryKeyMap.get(primaryKey);
		if (primarySet == null) {
			primarySet = new HashSet<BITableRelation>();
			primaryKeyMap.put(primaryKey, primarySet);
		}
		primarySet.add(r);
		Set<BITableRelation> foreignSet = foreignKeyMap.get(foreignKey);
		if (foreignSet == null) {
			foreignSet = new HashSet<BITableRelation>();
			foreignKeyMap.put(foreignKey, foreignSet);
		}
		foreignSet.add(r);
	}

	/**
	 * Iterates the live setting set with no lock. Removing through this iterator changes the
	 * setting side without saving it.
	 */
	public Iterator<BITableFieldRelation> settingUseGetTableFieldRelationIter() {
		return currentSettingRelationSet.iterator();
	}

	/**
	 * Shallow clone: a new set holding the same relation objects.
	 */
	public HashSet<BITableFieldRelation> GeneratingUseSettingUseTableFieldRelation() {
		return (HashSet<BITableFieldRelation>) currentSettingRelationSet
				.clone();
	}

	/**
	 * A null relation is skipped, but the file is still written.
	 */
	public synchronized void settingUseAddTableFieldRelation(
			BITableFieldRelation relation) {
		if (relation != null) {
			currentSettingRelationSet.add(relation);
		}
		try {
			FRContext.getCurrentEnv().writeResource(manager);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}

	}

	/**
	 * Adds every relation that BIBaseUtils reads for the table from the connection's metadata. The
	 * counter goes up once per relation returned, even when the set already holds an equal one.
	 * The file is not written here.
	 */
	public synchronized void settingUseImportDBRelationByTableName(
			Connection con, String databaseName, String schema,
			String tableName, String tableAlias) {
		BITableFieldRelation[] relations = BIBaseUtils
				.getAllRelationOfConnection(con, databaseName, schema,
						tableName, tableAlias);
		for (int i = 0; i < relations.length; i++) {
			BITableFieldRelation relation = relations[i];
			BIBaseUtils.addTableRelationCount();
			currentSettingRelationSet.add(relation);
		}
	}

	public Iterator<BITableRelation> analysisUseGetImportSelfConnectionIterator(
			BITableDefine define) {
		return analysisGetImportSelfConnectionIterator(define.getDbName(),
				define.getSchema(), define.getTableName(),
				define.getShowName(), define.getDBLink());
	}


	/**
	 * Returns the stored relations that start and end on the same table. The key is built from all
	 * five values, show name included, while the other lookups use the four-argument key. One
	 * synthetic relation is then added per union column, with the union's id field on the primary
	 * side and that column on the foreign side, both on this table. Each call builds a new list.
	 */
	public Iterator<BITableRelation> analysisGetImportSelfConnectionIterator(
			String databaseName, String schema, String tableName,
			String showName, String dblink) {
		BITableKey primaryKey = new BITableKey(databaseName, schema, tableName, showName,
				dblink);
		Set<BITableRelation> set = primaryKeyMap.get(primaryKey);
		List<BITableRelation> list = new ArrayList<BITableRelation>();
		if (set != null) {
			for (BITableRelation r : set) {
				if (r.matchForeignKey(databaseName, schema, tableName, dblink)) {
					list.add(r);
				}
			}
		}
		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			int i;
			int len = union.getColumnLength();
			for (i = 0; i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				list.add(relation);
			}
		}
		return list.iterator();
	}

	public Iterator<BITableRelation> analysisUseGetImportConnectionIterator(
			BITableDefine define) {

		return analysisUseGetImportConnectionIterator(define.getDbName(),
				define.getSchema(), define.getTableName(),
				define.getShowName(), define.getDBLink());
	}

	/**
	 * Returns every stored relation where this table is the primary side, plus the synthetic union
	 * relations. The key leaves out showName, so tables that differ only in show name share
	 * entries.
	 */
	public Iterator<BITableRelation> analysisUseGetImportConnectionIterator(
			String databaseName, String schema, String tableName,
			String showName, String dblink) {
		BITableKey primaryKey = new BITableKey(databaseName, schema, tableName,
				dblink);
		Set<BITableRelation> set = primaryKeyMap.get(primaryKey);
		List<BITableRelation> list = new ArrayList<BITableRelation>();
		if (set != null) {
			list.addAll(set);
		}
		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			int i;
			int len = union.getColumnLength();
			for (i = 0; i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				list.add(relation);
			}
		}
		return list.iterator();
	}

	/**
	 * True as soon as a stored relation with this table as primary matches the field. If none
	 * does, one synthetic union relation is built per column and tested the same way. Returns
	 * false when nothing matches, including when neither source has entries.
	 */
	public boolean analysisUseIsPrimayKey(String databaseName, String schema,
			String tableName, String showName, String dblink, String fieldName) {
		BITableKey primaryKey = new BITableKey(databaseName, schema, tableName,
				dblink);
		Set<BITableRelation> set = primaryKeyMap.get(primaryKey);
		if (set != null) {
			for (BITableRelation r : set) {
				if (r.matchPrimaryKey(databaseName, schema, tableName, dblink,
						fieldName)) {
					return true;
				}
			}
		}
		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			for (int i = 0, len = union.getColumnLength(); i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				if (relation.matchPrimaryKey(databaseName, schema, tableName,
						dblink, fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of analysisUseIsPrimayKey. It looks in foreignKeyMap and tests matchForeignKey on the
	 * stored relations and on the synthetic union relations.
	 */
	public boolean analysisUseIsForeignKey(String databaseName, String schema,
			String tableName, String showName, String dblink, String fieldName) {
		BITableKey foreignKey = new BITableKey(databaseName, schema, tableName,
				dblink);
		Set<BITableRelation> set = foreignKeyMap.get(foreignKey);
		if (set != null) {
			for (BITableRelation r : set) {
				if (r.matchForeignKey(databaseName, schema, tableName, dblink,
						fieldName)) {
					return true;
				}
			}
		}

		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			for (int i = 0, len = union.getColumnLength(); i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				if (relation.matchForeignKey(databaseName, schema, tableName,
						dblink, fieldName)) {
					return true;
				}
			}
		}

		return false;
	}

	
	public Iterator<BITableRelation> analysisUseGetPrimaryConnectionIterator(
			BITableDefine define) {

		return analysisUseGetPrimaryConnectionIterator(define.getDbName(),
				define.getSchema(), define.getTableName(),
				define.getShowName(), define.getDBLink());
	}

	public Iterator<BITableRelation> analysisUseGetForeignConnectionIterator(
			BITableDefine define) {

		return analysisUseGetForeignConnectionIterator(define.getDbName(),
				define.getSchema(), define.getTableName(),
				define.getShowName(), define.getDBLink());
	}

	/**
	 * Builds one map per target key, in list order, each filled by
	 * CubeEngineUtils.putRelatedFields. An empty target list gives an empty result.
	 */
	public List<Map<BIAbstractFieldDefine, Integer>> analysisUseGetPriAndForKeysByTargets(
			List<BITableKey> target) {
		Iterator<BITableKey> iter = target.iterator();
		List<Map<BIAbstractFieldDefine, Integer>> allTarget = new ArrayList<Map<BIAbstractFieldDefine, Integer>>();
		while(iter.hasNext()) {
			HashMap<BIAbstractFieldDefine, Integer> primaryKeys = new HashMap<BIAbstractFieldDefine, Integer>();
			CubeEngineUtils.putRelatedFields(primaryKeys, iter.next());
			allTarget.add(primaryKeys);
		}
		return allTarget;
	}

	/**
	 * Same shape as the method above, but each set is filled by
	 * CubeEngineUtils.collectForeignFields.
	 */
	public List<Set<BIAbstractFieldDefine>> analysisUseGetAllKeysByTargets(
			List<BITableKey> target) {
		Iterator<BITableKey> iter = target.iterator();
		List<Set<BIAbstractFieldDefine>> allTarget = new ArrayList<Set<BIAbstractFieldDefine>>();
		while(iter.hasNext()) {
			HashSet<BIAbstractFieldDefine> primaryKeys = new HashSet<BIAbstractFieldDefine>();
			CubeEngineUtils.collectForeignFields(primaryKeys, iter.next());
			allTarget.add(primaryKeys);
		}
		return allTarget;
	}
	
	/**
	 * Builds the same list as analysisUseGetImportConnectionIterator: the stored primary-side
	 * relations of the table followed by the synthetic union relations.
	 */
	public Iterator<BITableRelation> analysisUseGetPrimaryConnectionIterator(
			String databaseName, String schema, String tableName,
			String showName, String dblink) {
		BITableKey primaryKey = new BITableKey(databaseName, schema, tableName,
				dblink);
		Set<BITableRelation> set = primaryKeyMap.get(primaryKey);
		List<BITableRelation> list = new ArrayList<BITableRelation>();
		if (set != null) {
			list.addAll(set);
		}
		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			int i;
			int len = union.getColumnLength();
			for (i = 0; i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				list.add(relation);
			}
		}
		return list.iterator();
	}

	/**
	 * Foreign-side version: the relations indexed under this table as foreign key, plus the
	 * synthetic union relations.
	 */
	public Iterator<BITableRelation> analysisUseGetForeignConnectionIterator(
			String databaseName, String schema, String tableName,
			String showName, String dblink) {
		BITableKey foreignKey = new BITableKey(databaseName, schema, tableName,
				dblink);
		Set<BITableRelation> set = foreignKeyMap.get(foreignKey);
		List<BITableRelation> list = new ArrayList<BITableRelation>();
		if (set != null) {
			list.addAll(set);
		}

		BIFieldUnionRelation union = analysisUsefieldRelation
				.getFieldUnionRelation(databaseName, schema, tableName, dblink);
		if (union != null) {
			int i;
			int len = union.getColumnLength();
			for (i = 0; i < len; i++) {
				BITableRelation relation = new BITableRelation(databaseName,
						schema, tableName, showName, dblink, union
								.getIdFieldName(), databaseName, schema,
						tableName, showName, dblink, union.getFieldName(i));
				list.add(relation);
			}
		}
		return list.iterator();
	}

	/**
	 * Removes every setting relation for which containsField matches the given source and table,
	 * then saves and logs any write error.
	 */
	public synchronized void settingUseClearRelationByForeignField(
			String querySourceName, String databaseName, String schema,
			String tableName, String tableAlias) {
		Iterator<BITableFieldRelation> iter = currentSettingRelationSet
				.iterator();
		while (iter.hasNext()) {
			BITableFieldRelation r = iter.next();
			if (r.containsField(querySourceName, databaseName, schema,
					tableName, tableAlias)) {
				iter.remove();
			}
		}
		try {
			FRContext.getCurrentEnv().writeResource(manager);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Only clears the static reference. Code that still holds the old manager keeps using it.
	 */
	public static void envChanged() {
		manager = null;
	}

	/**
	 * Compares connection names without case. There is no break, so when several entries match,
	 * the last one's result is used. A null connection name, no match, or a null result all give
	 * UNCONFIGURED.
	 */
	public BITableTranslater getTableTranslater(String connection_name,
			String schema_name, String table_name) {
		BITableTranslater tableTranslater = null;
		for (int i = 0; i < translatedDB.length; i++) {
			if (connection_name != null && connection_name.equalsIgnoreCase(translatedDB[i].getConnectionName())) {
				tableTranslater = translatedDB[i].getTableTranslater(schema_name, table_name);
			}
		}
		if (tableTranslater == null) {
			tableTranslater = BITableTranslater.UNCONFIGURED;
		}

		return tableTranslater;
	}

	/**
	 * Reads the connection name, an optional schema, and the table name, preferring md5_table_name
	 * over table_name. The field list comes from fields, or else from translated_fields; with
	 * neither, the method returns without any change. Connection names are compared exactly here,
	 * unlike the case-insensitive lookup. The change is kept in memory only.
	 */
	public void saveTableTranslaterByJson(JSONObject connectionconfig)
			throws JSONException {
		String connection_name = connectionconfig.getString("connection_name");
		String schema_name = connectionconfig.has("schema_name") ? connectionconfig.getString("schema_name"): null;
		String table_name = connectionconfig.has("md5_table_name") ? connectionconfig.getString("md5_table_name"): connectionconfig.getString("table_name");
		String table_name_text = null;
		if (connectionconfig.has("table_name_text")) {
			table_name_text = connectionconfig.getString("table_name_text");
		}
		JSONArray fieldconfig = null;
		if (connectionconfig.has("fields")) {
			fieldconfig = connectionconfig.getJSONArray("fields");
		} else {
			if (connectionconfig.has("translated_fields")) {
				fieldconfig = connectionconfig
						.getJSONArray("translated_fields");
			} else {
				return;
			}
		}
		BITranslatedDB tempDB = null;
		for (int i = 0; i < translatedDB.length; i++) {
			if (ComparatorUtils.equals(connection_name, translatedDB[i].getConnectionName())) {
				tempDB = translatedDB[i];
				break;
			}
		}
		if (tempDB == null) {
			tempDB = new BITranslatedDB(connection_name);
			translatedDB = (BITranslatedDB[]) ArrayUtils
					.add(translatedDB, tempDB);
		}
		tempDB.saveTableTranslater(schema_name, table_name, table_name_text,
				fieldconfig);
	}

	/**
	 * Dispatches on each child tag. Bare legacy tags (BITableRelation, BITableFieldRelation,
	 * BIFieldRelation, BILoginUserInfo) go to the setting side, and wrapper tags go to their named
	 * side. Sets and maps are added to and not cleared, so the contents accumulate with whatever
	 * the fields already hold.
	 */
	@Override
	public void readXML(XMLableReader reader) {
		reader.readXMLObject(new XMLReadable() {

			@Override
			public void readXML(XMLableReader reader) {
				if (reader.isChildNode()) {
					String tagName = reader.getTagName();
					// A bare BITableRelation is wrapped in a BITableFieldRelation before it joins
					// the setting set.
					if (ComparatorUtils.equals(tagName, "BITableRelation")) {
						BITableRelation r = new BITableRelation();
						reader.readXMLObject(r);
						currentSettingRelationSet.add(new BITableFieldRelation(r));
					} else if (ComparatorUtils
							.equals("connections", tagName)) {
						reader.readXMLObject(new XMLReadable() {

							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& ComparatorUtils
												.equals(reader.getTagName(),
														"BITableRelation")) {
									BITableRelation r = new BITableRelation();
									reader.readXMLObject(r);
									// addKeyToRelationMap adds r to connectionSet again; the set
									// keeps a single entry.
									connectionSet.add(r);
									addKeyToRelationMap(r);
								}
							}
						});
					} else if (ComparatorUtils.equals(tagName,
							"BITableFieldRelation")) {
						BITableFieldRelation r = new BITableFieldRelation();
						reader.readXMLObject(r);
						currentSettingRelationSet.add(r);
					}else if (ComparatorUtils.equals(tagName,
							"analysis_relation")) {
						reader.readXMLObject(new XMLReadable() {

							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& ComparatorUtils
												.equals(reader.getTagName(),
														"BITableFieldRelation")) {
									BITableFieldRelation r = new BITableFieldRelation();
									reader.readXMLObject(r);
									analysisUseRelationSet.add(r);
								}
							}
						});
					}  else if (ComparatorUtils.equals(tagName,
							"setting_relation")) {
						reader.readXMLObject(new XMLReadable() {

							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& ComparatorUtils
												.equals(reader.getTagName(),
														"BITableFieldRelation")) {
									BITableFieldRelation r = new BITableFieldRelation();
									reader.readXMLObject(r);
									currentSettingRelationSet.add(r);
								}
							}
						});
					} else if ("analysis_field".equals(tagName)) {
						reader.readXMLObject(new XMLReadable() {

							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& "BIFieldRelation".equals(reader
												.getTagName())) {
									// Reads into the existing added-columns object instead of
									// replacing it.
									reader
											.readXMLObject(analysisUsefieldRelation);
								}
							}
						});
					} else if ("setting_field".equals(tagName)) {
						reader.readXMLObject(new XMLReadable() {

							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& "BIFieldRelation".equals(reader
												.getTagName())) {
									reader
											.readXMLObject(currentSettingfieldRelation);
								}
							}
						});
					} else if ("BITranslatedDB".equals(tagName)){
						BITranslatedDB ce = new BITranslatedDB();
						reader.readXMLObject(ce);
						// Entries are appended in read order, and that order decides ties in
						// getTableTranslater.
						translatedDB = (BITranslatedDB[]) ArrayUtils.add(translatedDB, ce);
					} else if ("BIFieldRelation".equals(tagName)){
						reader.readXMLObject(currentSettingfieldRelation);
					}else if (ComparatorUtils.equals(tagName,"FieldExcelColumn")) {
						FieldExcelColumn rf = new FieldExcelColumn();
						reader.readXMLObject(rf);
						// Each Excel column is keyed by the key it carries itself.
						tableExcel.put(rf.getKey(), rf);
					} else if ("BILoginUserInfo".equals(tagName)) {
						BILoginUserInfo info = new BILoginUserInfo();
						reader.readXMLObject(info);
						currentUserInfo= info;
					} else if ("analysis_login_info".equals(tagName)) {
						reader.readXMLObject(new XMLReadable() {
							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& "BILoginUserInfo".equals(reader.getTagName())) {
									BILoginUserInfo info = new BILoginUserInfo();
									reader.readXMLObject(info);
									analysisUserInfo = info;
								}
							}
						});
					} else if ("current_login_info".equals(tagName)) {
						reader.readXMLObject(new XMLReadable() {
							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& "BILoginUserInfo".equals(reader.getTagName())) {
									BILoginUserInfo info = new BILoginUserInfo();
									reader.readXMLObject(info);
									currentUserInfo = info;
								}
							}
						});
					} else if ("id_new_id".equals(tagName)) {
						// The wrapper holds the single EmbeddedTableData that writeXML produces,
						// and readIDLinks rebuilds the nested id map from it.
						reader.readXMLObject(new XMLReadable() {
							@Override
							public void readXML(XMLableReader reader) {
								if (reader.isChildNode()
										&& "EmbeddedTableData".equals(reader.getTagName())) {
									EmbeddedTableData data = new EmbeddedTableData();
									reader.readXMLObject(data);
									readIDLinks(data);
								}
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// Writes the connections, analysis_relation and setting_relation wrappers, then the bare
		// Excel columns and translated databases, then the wrappers for fields, login info and
		// ids. The login-info wrappers are written even when empty, so readXML finds an empty
		// element.
		writer.startTAG(XML_TAG);
		    
		writer.startTAG("connections");
		for (BITableRelation r : connectionSet) {
			r.writeXML(writer);
		}
		writer.end();
		
		writer.startTAG("analysis_relation");
		for (BITableFieldRelation r : analysisUseRelationSet) {
			r.writeXML(writer);
		}
		writer.end();	  
				
		writer.startTAG("setting_relation");
		for (BITableFieldRelation r : currentSettingRelationSet) {
			r.writeXML(writer);
		}
		writer.end();
		for (Entry<BITableKey, FieldExcelColumn> entry : tableExcel.entrySet()) {
			entry.getValue().writeXML(writer);
		}
		for (int i = 0; i < translatedDB.length; i++) {
			translatedDB[i].writeXML(writer);
		}
		writer.startTAG("analysis_field");
		analysisUsefieldRelation.writeXML(writer);
		writer.end();
		writer.startTAG("setting_field");
		currentSettingfieldRelation.writeXML(writer);
		writer.end();
		writer.startTAG("analysis_login_info");
		if (analysisUserInfo != null) {
			analysisUserInfo.writeXML(writer);
		}
		writer.end();
		writer.startTAG("current_login_info");
		if (currentUserInfo != null) {
			currentUserInfo.writeXML(writer);
		}
		writer.end();
		// Flattens the nested map into one row per user, creator and old id, with the new ids
		// joined by commas. For example, {7:{3:{10:[11,12]}}} gives the row 7, 3, 10, "11,12",
		// with the order of the new ids taken from the HashSet. The new_id column is declared Long
		// but receives that string.
		writer.startTAG("id_new_id");
		Iterator<Entry<Long, Map<Long, Map<Long, Set<Long>>>>> it =id_new_map.entrySet().iterator();
		EmbeddedTableData data=new EmbeddedTableData();
		data.addColumn("user_id", Long.class);
		data.addColumn("createby", Long.class);
		data.addColumn("old_id", Long.class);
		data.addColumn("new_id", Long.class);
		while(it.hasNext()){
			Entry<Long, Map<Long, Map<Long, Set<Long>>>> entry = it.next();
			Map<Long, Map<Long, Set<Long>>> map = entry.getValue();
			Long longValue = entry.getKey();
			Iterator<Entry<Long, Map<Long, Set<Long>>>> ent = map.entrySet().iterator();
			while(ent.hasNext()){
				Entry<Long, Map<Long, Set<Long>>> eent = ent.next();
				Long long_createby = eent.getKey();
				Iterator<Entry<Long, Set<Long>>> set = eent.getValue().entrySet().iterator();
				while(set.hasNext()){
					List<Object> l=new ArrayList<Object>();
					l.add(longValue);
					l.add(long_createby);
					Entry<Long, Set<Long>> en = set.next();
					l.add(en.getKey());
					String s = setToString(en.getValue());
					l.add(s);
					data.addRow(l);
				}
			}
		}
		data.writeXML(writer);
		writer.end();
		// Closes the root tag opened at the start of the method.
		writer.end();
	}

	/**
	 * Replaces both added-column objects, saves, and then drops the shared instance. The next
	 * getInstance therefore rereads the file just written.
	 */
	public void clearAddCloumns() {
		this.currentSettingfieldRelation = new BIAddedColumns();
		this.analysisUsefieldRelation = new BIAddedColumns();
		try {
			FRContext.getCurrentEnv().writeResource(manager);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		envChanged();
	}
	/**
	 * Fills id_new_map from the rows writeXML writes: user, creator, old id and the new ids
	 * joined by commas.
	 */
	private void readIDLinks(EmbeddedTableData data) {
		try {
			// Each cell is turned into a String and then parsed, so numbers and strings are both
			// accepted. An empty new-id cell splits to a single blank piece that isNotBlank
			// filters out, leaving an empty set. A parse error stops the loop and is logged; the
			// rows read before it are kept.
			DataModel model = data.createDataModel(null);
			for (int i = 0; i < model.getRowCount(); i++) {
				Long userId = Long.valueOf(String.valueOf(model.getValueAt(i, 0)));
				Long createby = Long.valueOf(String.valueOf(model.getValueAt(i, 1)));
				if (!id_new_map.containsKey(userId)) {
					id_new_map.put(userId, new HashMap<Long, Map<Long, Set<Long>>>());
				}
				if (!id_new_map.get(userId).containsKey(createby)) {
					id_new_map.get(userId).put(createby, new HashMap<Long, Set<Long>>());
				}
				Set<Long> set = new HashSet<Long>();
				for (String newId : String.valueOf(model.getValueAt(i, 3)).split(",")) {
					if (StringUtils.isNotBlank(newId)) {
						set.add(Long.valueOf(newId));
					}
				}
				// A later row with the same user, creator and old id replaces the earlier set
				// instead of merging with it.
				id_new_map.get(userId).get(createby).put(Long.valueOf(String.valueOf(model.getValueAt(i, 2))), set);
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Joins the values with a comma between elements and none at the end. {4,9} gives "4,9" in
	 * iteration order, and an empty set gives "".
	 */
	private String setToString(Set<Long>set){
		StringBuffer sb=new StringBuffer();
		Iterator<Long> iterator = set.iterator();
		boolean hasNext = iterator.hasNext();
		while(hasNext){
			sb.append(String.valueOf(iterator.next()));
			hasNext = iterator.hasNext();
			if(hasNext){
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * The resource name that XMLFileManager reads and writeResource writes.
	 */
	@Override
	public String fileName() {
		return "bi_connection.xml";
	}

	/**
	 * Counts each relation found on only one side, adds one if the login info differs, and adds
	 * the count from compare on the added columns. For example, setting {A,B} against analysis
	 * {B,C} with equal user info and a compare result of 0 gives 2.
	 */
	public int getAllConnectionAndFormulaChanges() {
		int count = 0;
		for (BITableFieldRelation r : this.currentSettingRelationSet) {
			if(!this.analysisUseRelationSet.contains(r)) {
				count++;
			}
		}
		for (BITableFieldRelation r : this.analysisUseRelationSet) {
			if(!this.currentSettingRelationSet.contains(r)) {
				count++;
			}
		}
		if(!ComparatorUtils.equals(this.currentUserInfo, this.analysisUserInfo)) {
			count++;
		}
		int changes = this.currentSettingfieldRelation.compare(this.analysisUsefieldRelation);
		return count + changes;
	}

}
