/*
 * Keeps the master's record of which slave ip holds each table, saved to bi_cube_allot.xml through
 * writeXML and readXML, and an in-memory status byte for each slave ip. A caller that finds no
 * slave with status 6 parks an object with registWating. Every registSlaveStatue call wakes and
 * drops all parked objects so they can look again. HOLDER builds and loads the single instance
 * lazily, and it is replaced whole when the environment changes.
 */
package com.fr.bi.cluster;

import com.fr.base.FRContext;
import com.fr.bi.data.BITableKey;
import com.fr.file.XMLFileManager;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BIClusterStatusManager extends XMLFileManager {

	private static BIClusterStatusManager sharedInstance = null;

	private static final String XML_TAG = "TablesOnSlaves";

	private Map<String, Byte> slaveStatueList = new ConcurrentHashMap<String, Byte>();

	private Map<BITableKey, String> tableOnSlaves = new ConcurrentHashMap<BITableKey, String>();

	private List<Object> syncList = new CopyOnWriteArrayList<Object>();

	public static synchronized BIClusterStatusManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = HOLDER.sharedInstance;
		}
		return sharedInstance;
	}

	@Override
	public String fileName() {
		return "bi_cube_allot.xml";
	}

	private BIClusterStatusManager() {
	}

	/**
	 * Both static methods lock the class, so getInstance cannot run between the reset and the
	 * reload. The new instance reads the XML file before it is published.
	 */
	public static synchronized void envChanged() {
		sharedInstance = null;
		HOLDER.sharedInstance = new BIClusterStatusManager();
		HOLDER.sharedInstance.readXMLFile();
	}

	public String getTableIP(BITableKey key) {
		return tableOnSlaves.get(key);
	}

	/**
	 * The whole manager is written through the current environment after each change. A failed
	 * write is only printed, so the in-memory mapping can run ahead of the file.
	 */
	public synchronized void registTableIP(BITableKey key, String ip) {
		tableOnSlaves.put(key, ip);
		try {
			FRContext.getCurrentEnv().writeResource(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void registSlaveStatue(String ip, byte statue) {
		slaveStatueList.put(ip, statue);
		statueChangeList();
	}

	/**
	 * Only for registered ips: the map gives null otherwise, and unboxing that to byte throws
	 * NullPointerException.
	 */
	public byte getSlaveStatue(String ip) {
		return slaveStatueList.get(ip);
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		for (BITableKey key : tableOnSlaves.keySet()) {
			String ip = tableOnSlaves.get(key);
			writer.startTAG("table");
			writer.attr("dbName", key.getDbName()).attr("tableName", key.getTableName())
					.attr("dbLink", key.getDBLink()).attr("schema", key.getSchema()).attr("path", ip);
			writer.end();
		}
		writer.end();
	}

	@Override
	public void readXML(XMLableReader reader) {
		// called once for the root, then once for each table element
		if (!reader.isChildNode()) {
			// Clearing at the root makes a re-read replace the mapping instead of merging into it.
			tableOnSlaves.clear();
		}
		if (reader.isChildNode()) {
			String tagName = reader.getTagName();
			if (tagName.equals("table")) {
				// Arguments follow the constructor order dbName, schema, tableName, dbLink,
				// matching the getters writeXML used; path carries the slave ip.
				BITableKey createKey = new BITableKey(reader.getAttrAsString("dbName", null),
						reader.getAttrAsString("schema", null), reader.getAttrAsString("tableName", null),
						reader.getAttrAsString("dbLink", null));
				String ip = reader.getAttrAsString("path", null);
				tableOnSlaves.put(createKey, ip);
			}
		}
	}

	public boolean hasIdleSlaves() {
		for (Map.Entry<String, Byte> entrySet : slaveStatueList.entrySet()) {
			if (entrySet.getValue() == 6) {
				return true;
			}
		}
		return false;
	}

	public boolean isSlaveReady(String ip) {
		return Byte.valueOf((byte) 6).equals(slaveStatueList.get(ip));
	}
	
	public String getIdleSalve() {
		for (Map.Entry<String, Byte> entrySet : slaveStatueList.entrySet()) {
			if (entrySet.getValue() == 6) {
				return entrySet.getKey();
			}
		}
		return null;
	}

	/**
	 * The object is added while its monitor is held, and wait releases that monitor, so
	 * statueChangeList cannot notify it between the add and the wait. Returns on notify or
	 * interrupt.
	 */
	public void registWating(Object waitThread) {
		synchronized (waitThread) {
			syncList.add(waitThread);
			try {
				waitThread.wait();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The copy-on-write iterator walks a snapshot, so removing each item inside the loop is
	 * allowed. Objects added after the snapshot wait for the next status change.
	 */
	private void statueChangeList() {
		Iterator<Object> it = syncList.iterator();
		while(it.hasNext()){
			Object item = it.next();
			if(item != null){
				synchronized (item) {
					item.notifyAll();
				}
			}
			syncList.remove(item);
		}
	}

	/**
	 * An empty map gives true. Example: statuses {a:6, b:0} give true, {a:6, b:5} give false.
	 */
	public boolean isAllSlaveReady() {
		for (Map.Entry<String, Byte> entrySet : slaveStatueList.entrySet()) {
			byte value = entrySet.getValue();
			if (value != 6 && value != 0) {
				return false;
			}
		}
		return true;
	}

	private static class HOLDER {
		private static BIClusterStatusManager sharedInstance = new BIClusterStatusManager();
		static {
			sharedInstance.readXMLFile();
		}
	}

	static {
		GeneralContext.addEnvChangedListener(new EnvChangedListener() {
			public void envChanged() {
				synchronized (BIClusterStatusManager.class) {
					BIClusterStatusManager.envChanged();
				}
			}
		});
	}


}
