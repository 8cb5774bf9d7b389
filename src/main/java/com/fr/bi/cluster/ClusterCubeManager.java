/*
 * Runs a cube build from the master by handing work to slave servers and waiting on their status
 * bytes in BIClusterStatusManager. A build goes through fixed phases: base tables, basic link
 * indexes, in-use linked indexes, then replacing the live files. Each phase sends requests through
 * BIClusterUtils and ends in wait4slaveReady, which polls until every slave status is 6 or 0.
 * Tables are placed with the table-to-ip map and the idle-slave lookup, and the finally block of
 * generateCubes(boolean) restores status and the table-to-pack map whether the build came from
 * generateCubes() or from a timer.
 */
package com.fr.bi.cluster;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.UpdateFrequery;
import com.fr.bi.cluster.socket.master.SocketMasterService;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.BICubeManager;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.CubeTask;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.log.BILogManager;
import com.fr.general.DateUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ClusterCubeManager extends CubeManager {

	/**
	 * Stored in the inherited biCubeManager field. The first call builds it, which starts the
	 * listener on a master and schedules the timers.
	 */
	public static synchronized BICubeManager getInstance() {
		if (biCubeManager == null) {
			biCubeManager = new ClusterCubeManager();
		}
		return biCubeManager;
	}

	private ClusterCubeManager() {
		// The master listens for what its slaves tell it.
		if (BIClusterManager.getInstance().isMaster()) {
			try {
				// A listen failure is only printed; the manager is still built and its timers
				// still scheduled.
				new SocketMasterService().listen(BIClusterManager.getInstance().getCurrentProject());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		resetCubeGenerationHour();
		System.out.println(getCurrentDateTime() + " BI服务器启动");
	}


	@Override
	public void resetCubeGenerationHour() {
		// Old timers are cancelled first, so repeated calls replace the schedules instead of
		// stacking them.
		if (timerList != null) {
			for (int i = 0; i < timerList.size(); i++) {
				timerList.get(i).cancel();
			}
			timerList.clear();
		}
		timerList = new ArrayList<Timer>();
		Iterator<UpdateFrequery> itr = BIInterfaceAdapter.getBIBusiPackManager().getUpdateFrequeryIterator();
		while (itr.hasNext()) {
			// One Timer per update frequency: the first run is at getNextRunDate(hour, frequency)
			// and then repeats every getIntervalMillis(frequency). Timed runs pass dependenceTime
			// true.
			Timer timer = new Timer();
			UpdateFrequery frequery = itr.next();
			int generateTime = frequery.getUpdateHour();
			int frequecy = frequery.getFrequency();
			Date timerStart = CubeEngineUtils.getNextRunDate(generateTime, frequecy);
			long period = CubeEngineUtils.getIntervalMillis(frequecy);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					generateCubes(true);
				}
			}, timerStart, period);
			timerList.add(timer);
		}
	}

	@Override
	public void generateCubes() {
		setCubeIndedexStatue((byte) 2);
		loadCurrentTableColumns();// 加载表关系
		testSlaves();
		generateCubes(false);
	};

	private void testSlaves() {
		BIClusterUtils.testSlaves();
	}

	/**
	 * dependenceTime reaches generateTable. When true, every table is sent for building; when
	 * false, only tables the holding slave reports as not generated.
	 */
	private void generateCubes(boolean dependenceTime) {
		BIBusiPack[] packs = BIInterfaceAdapter.getBIBusiPackManager().getCurrentPackage4Generating();
		object = createCubeGeneratingObjects();
		try {
			deleteTempFolder();
			System.out.println(getCurrentDateTime() + " 开始构建多维数据库");
			releaseAllIndexs();

			BILogManager.getInstance().logStart();

			watingThread = false;
			long cubeBulidStart = System.currentTimeMillis();
			setStatue((byte) 1);
			/** 更新数据信息 ***/
			// 更新基础表到最新的版本
			scheduleGenerateBasicTable(packs, dependenceTime);
			// 更新基础表的索引到最新版本
			scheduleGerateBasicLinkIndex(packs, dependenceTime);
			// 更新正在用的关联索引到最新版
			scheduleGenerateLinkedIndex(packs, getRelationInUse(), dependenceTime);

			/*** 开始替换cube ****/
			// 所有的索引释放并且状态置为分析中
			System.out.println("开始替换旧文件，停止所有分析");
			long replacetimestart = System.currentTimeMillis();
			// Status 1 is set and indexes are released before the swap, so the old files are not
			// in use while slaves replace them.
			setCubeIndedexStatue((byte) 1);
			releaseAllIndexs();
			scheduleRenameToCurrentDirect(dependenceTime);
			System.out.println("替换完成！耗时：" + DateUtils.timeCostFrom(replacetimestart));
			System.out.println(getCurrentDateTime() + " 构建多维度数据库总计耗时:" + DateUtils.timeCostFrom(cubeBulidStart));
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			BIConnectionManager.getInstance().finishGenerateCubes();
			BIInterfaceAdapter.getBIBusiPackManager().finishGenerateCubes();
			setCubeIndedexStatue((byte) 2);
			// Rebuilt from the generated packs only, whereas generateCubes() loaded from all
			// analysis packs.
			loadTableColumns(packs);// 再次加载表关系
			reCalculateNodes();// 所有的表的加载情况
			setStatue((byte) 2);
			BILogManager.getInstance().logEnd();

		}

	}

	private void scheduleRenameToCurrentDirect(boolean dependenceTime) {
		Iterator<String> itr = BIClusterManager.getInstance().slaveListIterator();
		while (itr.hasNext()) {
			String IP = itr.next();
			try {
				// The slave is marked 5 before it is told to swap, so wait4slaveReady blocks on it
				// until a later status update. On timeout or any failure it is set back to 6, so
				// the wait is not held up by that slave.
				BIClusterStatusManager.getInstance().registSlaveStatue(IP, (byte) 5);
				BIClusterUtils.tellslaveTODO(IP, (byte) 34,
						new Serializable[] { dependenceTime });
			} catch (SocketTimeoutException e) {
				System.out.println("服务器:" + IP + "连接超时");
				BIClusterStatusManager.getInstance().registSlaveStatue(IP, (byte) 6);
			} catch (Exception e) {
				e.printStackTrace();
				BIClusterStatusManager.getInstance().registSlaveStatue(IP, (byte) 6);
			}
		}
		wait4slaveReady();
	}

	private void loadTableColumns(BIBusiPack[] packs) {
		// Cleared and refilled while holding the map's lock. Each table key maps to the names of
		// the packs that list it; a table listed in packs A and B maps to {A, B}, and null packs
		// are skipped.
		synchronized (analysisTablePackage) {
			analysisTablePackage.clear();
			for (BIBusiPack pack : packs) {
				if (pack != null) {
					Iterator<Map.Entry<String, BIAbstractBusiTable[]>> tableIterator0 = pack.getConnectionIterator();
					while (tableIterator0.hasNext()) {
						Map.Entry<String, BIAbstractBusiTable[]> entry = tableIterator0.next();
						String schemaName = entry.getKey();
						BIAbstractBusiTable[] tables = entry.getValue();
						int len = tables.length;
						for (int i = 0; i < len; i++) {
							String encodePoint = tables[i].getMd5TableName();
							String schema = tables[i].getSchema();
							String dbLink = tables[i].getDBLink();
							BITableKey key = new BITableKey(schemaName, schema, encodePoint, dbLink);
							Set<String> set = analysisTablePackage.get(key);
							if (set == null) {
								set = new HashSet<String>();
								analysisTablePackage.put(key, set);
							}
							set.add(pack.getName());
						}
					}
				}
			}
		}
	}

	private void loadCurrentTableColumns() {
		BIBusiPack[] allPacks = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
		loadTableColumns(allPacks);
	}

	private void scheduleGenerateLinkedIndex(BIBusiPack[] packs, Set<ColumnFieldKey> relations, boolean dependenceTime) {
		// Groups relations by their table, keeping only tables inside the packs, so each slave
		// gets one request per table carrying all of that table's relations.
		Map<BITableKey, HashSet<ColumnFieldKey>> tableFieldPair = new HashMap<BITableKey, HashSet<ColumnFieldKey>>();
		Iterator<ColumnFieldKey> relationItr = relations.iterator();
		while(relationItr.hasNext()){
			ColumnFieldKey relation = relationItr.next();
			if (CubeEngineUtils.containsTableKey(relation.createKey(), packs, null)) {
				BITableKey table = relation.createKey();
				if(table != null){
					HashSet<ColumnFieldKey> set = tableFieldPair.get(table);
					if(set == null){
						set = new HashSet<ColumnFieldKey>();
						tableFieldPair.put(table, set);
					}
					set.add(relation);
				}
			}
		}
		Iterator<Map.Entry<BITableKey, HashSet<ColumnFieldKey>>> fieldItr = tableFieldPair.entrySet().iterator();
		while(fieldItr.hasNext()){
			Map.Entry<BITableKey, HashSet<ColumnFieldKey>> item = fieldItr.next();
			String ip = BIClusterStatusManager.getInstance().getTableIP(item.getKey());
			// A table with no registered slave is reported and skipped; the phase still waits for
			// the other slaves.
			if(ip!=null){
				tellSlaveToGenerateInUseIndex(ip, item.getValue(), dependenceTime);	
			}else{
				System.out.println("ERROR:未找到表" + item.getKey().toString()+"slave对应");
			}
		}
		wait4slaveReady();	
	}

	private void tellSlaveToGenerateInUseIndex(String ip, HashSet<ColumnFieldKey> hashSet, boolean dependenceTime) {
		BIClusterUtils.tellSlaveToGenereateInUseLink(hashSet, ip, dependenceTime);
	}

	private void scheduleGerateBasicLinkIndex(BIBusiPack[] packs, boolean dependenceTime) {
		BILogManager.getInstance().logRelationStart();
		HashSet<BITableKey> checkSet = new HashSet<BITableKey>();
		// Groups the packs' tables by the slave ip that holds them. A table in several packs lands
		// once because each ip keeps a HashSet, and tables with no registered ip are left out.
		Map<String, HashSet<BITableKey>> generateTables = new HashMap<String, HashSet<BITableKey>>();
		for (BIBusiPack pack : packs) {
			if(pack != null){
				Iterator<Map.Entry<String, BIAbstractBusiTable[]>> tableIterator0 = pack.getConnectionIterator();
				while (tableIterator0.hasNext()) {
					Map.Entry<String, BIAbstractBusiTable[]> entry = tableIterator0.next();
					String schemaName = entry.getKey();
					BIAbstractBusiTable[] tables = entry.getValue();
					int len = tables.length;
					for (int i = 0; i < len; i++) {
						String encodePoint = tables[i].getMd5TableName();
						String database = tables[i].getSchema();
						String dbBlink = tables[i].getDBLink();
						BITableKey basic = new BITableKey(schemaName, database, encodePoint, dbBlink);
						if(!checkSet.contains(basic)){
							String ip = BIClusterStatusManager.getInstance().getTableIP(basic);
							if(ip != null){
								HashSet<BITableKey> keys = generateTables.get(ip);
								if(keys == null){
									keys = new HashSet<BITableKey>();
									generateTables.put(ip, keys);
								}
								keys.add(basic);
							}
						}
					}
				}
			}
		}
		Iterator<Map.Entry<String, HashSet<BITableKey>>> ipItr = generateTables.entrySet().iterator();
		// Each slave receives the full packs array along with its own tables.
		tellSlaveToGenerateBasicLinks(packs, ipItr, dependenceTime);
		wait4slaveReady();	
	}

	private void tellSlaveToGenerateBasicLinks(BIBusiPack[] packs, Iterator<Map.Entry<String, HashSet<BITableKey>>> ipItr,
			boolean dependenceTime) {
		while (ipItr.hasNext()) {
			Map.Entry<String, HashSet<BITableKey>> item = ipItr.next();
			String ip = item.getKey();
			HashSet<BITableKey> tables = item.getValue();
			tellSlaveToGenerateBasicLinks(ip, packs, tables, dependenceTime);
		}
	}

	private void tellSlaveToGenerateBasicLinks(String ip, BIBusiPack[] packs, HashSet<BITableKey> tables,
			boolean dependenceTime) {
		BIClusterUtils.tellSlaveToGenerateBasicLink(ip, packs, tables,dependenceTime);
	}

	private void scheduleGenerateBasicTable(BIBusiPack[] packs, boolean dependenceTime) {
		// Shared across every pack and every related table, so each table is dispatched at most
		// once per build.
		HashSet<BITableKey> generated = new HashSet<BITableKey>();
		for (BIBusiPack pack : packs) {
			if(pack != null){
				Iterator<Map.Entry<String, BIAbstractBusiTable[]>> tableIterator0 = pack.getConnectionIterator();
				while (tableIterator0.hasNext()) {
					Map.Entry<String, BIAbstractBusiTable[]> entry = tableIterator0.next();
					String schemaName = entry.getKey();
					BIAbstractBusiTable[] tables = entry.getValue();
					int len = tables.length;
					for (int i = 0; i < len; i++) {
						String encodePoint = tables[i].getMd5TableName();
						String database = tables[i].getSchema();
						String dbLink = tables[i].getDBLink();
						scheduleGenerateTable(generated, dependenceTime, schemaName, database, encodePoint,
								tables[i].getName(), dbLink);
					}
				}
			}
		}
		generateUserInfoBasicTable(generated);
		wait4slaveReady();
	}

	private void wait4slaveReady() {
		// Has no timeout: it polls every 10 seconds and keeps looping after an interrupt. It
		// returns at once when no slave status has been registered, since isAllSlaveReady is true
		// on an empty map.
		while (!BIClusterStatusManager.getInstance().isAllSlaveReady()) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void generateUserInfoBasicTable(Set<BITableKey> generated) {
		
	}

	private void scheduleGenerateTable(Set<BITableKey> generated, boolean dependenceTime, String schemaName,
			String database, String encodePoint, String tableName, String dblink) {
		// 生成该表
		BITableKey table = new BITableKey(schemaName, database, encodePoint, dblink);
		generateTable(dependenceTime, table, generated);
		// 所有关联的外键表
		Set<BITableField> fkeys = new HashSet<BITableField>();
		// Primary keys of the foreign connections and foreign keys of the import connections give
		// the tables on the other side of each relation. Each is built too, and those already in
		// generated are skipped.
		Iterator<BITableRelation> itr = BIConnectionManager.getInstance().analysisUseGetForeignConnectionIterator(schemaName, database, encodePoint, tableName, dblink);
		while (itr.hasNext()) {
			fkeys.add(itr.next().getPrimaryKey());
		}
		itr = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator(schemaName, database, encodePoint, tableName, dblink);
		while (itr.hasNext()) {
			fkeys.add(itr.next().getForeignKey());
		}
		Iterator<BITableField> itr1 = fkeys.iterator();
		while (itr1.hasNext()) {
			BITableField fk = itr1.next();
			BITableKey fktable = fk.createKey();
			generateTable(dependenceTime, fktable, generated);
		}

	}

	/**
	 * Defaults dependenceTime to true.
	 */
	private void generateTable(BITableKey table, Set<BITableKey> generated) {
		generateTable(true, table, generated);
	}

	private void generateTable(boolean dependenceTime, BITableKey table, Set<BITableKey> generated) {
		if (!generated.contains(table)) {

			// Blocks on this object until a status change wakes it, then looks again, so the loop
			// ends only once some slave has status 6.
			String ip = BIClusterStatusManager.getInstance().getIdleSalve();
			while (ip == null) {
				BIClusterStatusManager.getInstance().registWating(this);
				ip = BIClusterStatusManager.getInstance().getIdleSalve();
			}
			
			// Read from the slave that holds the table now; 0 when none is registered.
			int version = getOldVersion(table);
			
			// Added before dispatch, so a table reached again through relations is skipped.
			generated.add(table);
			boolean checkVersion = checkVersion(BIClusterStatusManager.getInstance().getTableIP(table), table.getDbName(),
					table.getSchema(), table.getTableName(), table.getDBLink());
			// Example: dependenceTime false with the table already generated sends nothing, while
			// dependenceTime true sends it either way. The request goes to the idle slave, which
			// need not be the one holding the old copy.
			if (dependenceTime || !checkVersion) {
				tellSlaveToGenerateBasicTable(checkVersion,ip, table,version);	
			}
		}
	}

	private int getOldVersion(BITableKey table) {
		String ip = BIClusterStatusManager.getInstance().getTableIP(table);
		if(ip != null){
			try {
				// Any failure, timeout or other, sleeps 10 seconds and retries by calling itself,
				// with no retry limit.
				return BIClusterUtils.getTableVersionFromSalve(false, ip, table);
			} catch (SocketTimeoutException e) {
				System.out.println("服务器:" + ip + "连接超时， 10秒后重试...");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return getOldVersion(table);
			} catch (Exception e) {
				System.out.println("服务器:" + ip + "出错：" + e.getMessage() +"， 10秒后重试...");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return getOldVersion(table);
			}
		}
		return 0;
	}

	@Override
	public void deleteTempFolder() {
		// Temp folders are cleared on the slaves with command 14 instead of locally.
		BIClusterUtils.tellAllSlavesTODO((byte) 14);
	}

	@Override
	public boolean checkVersion(boolean relation, String path, String tableSource, String schema, String sourceID, 
			String dblink, BIBusiPack[] packs) {
		// Always false; the cluster path uses the private five-argument checkVersion instead.
		return false;
	}
	
	/** 
	 * 	集群版，判断表是否存在
	 * */
	private boolean checkVersion(String ip, String dbName, String schema, String tableName, String dbLink) {
		return BIClusterUtils.isTableGenerated(ip,dbName, schema, tableName, dbLink);
	}

	@Override
	protected void releaseAllIndexs() {
		CubeIndexManager.getInstance().releaseAll();
		BIClusterUtils.tellAllSlavesTODO((byte) 15);
	}

	private void setCubeIndedexStatue(byte statue) {
		// The local index status and all slaves are set to the same byte.
		CubeIndexManager.getInstance().setStatus(statue);
		BIClusterUtils.changeAllSlaveStatus(statue);
	};
	
	/**
	 * Synchronized on this manager, so dispatches from concurrent callers go out one at a time.
	 */
	private synchronized void tellSlaveToGenerateBasicTable(boolean relation,String ip, BITableKey key, int version){
		BIClusterUtils.tellSlaveToGenerateBasicTable(relation, ip, key, version);
	}

	@Override
	protected void envChange() {
		
	};

	@Override
	public boolean addTask(CubeTask task) {

		// Work is dispatched only through the build phases; single tasks are refused.
		throw new UnsupportedOperationException();
	}

}
