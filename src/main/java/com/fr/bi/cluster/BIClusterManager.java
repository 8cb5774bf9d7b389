package com.fr.bi.cluster;

import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cluster setting of this node, read from bi_cluster.xml in the env. Nodes are named by their
 * socket address "host:port": current is this node, master the master node, and each slave element
 * one slave. The node whose current address is the master's is the master. Without the file,
 * cluster mode is off.
 * <pre>
 * &lt;ClusterSetting useCluster="true" master="127.0.0.1:7600" current="127.0.0.1:7600"&gt;
 *   &lt;slave ip="127.0.0.1:7601"/&gt;
 * &lt;/ClusterSetting&gt;
 * </pre>
 */
public class BIClusterManager extends XMLFileManager {

	private static BIClusterManager sharedInstance = null;

	private static final String XML_TAG = "ClusterSetting";

	private boolean useCluster = false;

	private String master;

	private String currentProject;

	private List<String> slaves = new ArrayList<String>();

	public static synchronized BIClusterManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new BIClusterManager();
			sharedInstance.readXMLFile();
		}
		return sharedInstance;
	}

	private BIClusterManager() {
	}

	@Override
	public String fileName() {
		return "bi_cluster.xml";
	}

	public boolean useCluster() {
		return useCluster;
	}

	public boolean isMaster() {
		return ComparatorUtils.equals(master, currentProject);
	}

	public String getMaster() {
		return master;
	}

	/**
	 * Set on a slave by the master's test call; kept in memory only.
	 */
	public void setMaster(String master) {
		this.master = master;
	}

	public String getCurrentProject() {
		return currentProject;
	}

	public void setCurrentProject(String currentProject) {
		this.currentProject = currentProject;
	}

	public Iterator<String> slaveListIterator() {
		return slaves.iterator();
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		writer.attr("useCluster", useCluster);
		if (master != null) {
			writer.attr("master", master);
		}
		if (currentProject != null) {
			writer.attr("current", currentProject);
		}
		for (String slave : slaves) {
			writer.startTAG("slave").attr("ip", slave).end();
		}
		writer.end();
	}

	@Override
	public void readXML(XMLableReader reader) {
		if (reader.isChildNode()) {
			String ip = reader.getAttrAsString("ip", null);
			if ("slave".equals(reader.getTagName()) && ip != null) {
				slaves.add(ip);
			}
		} else {
			useCluster = reader.getAttrAsBoolean("useCluster", false);
			master = reader.getAttrAsString("master", null);
			currentProject = reader.getAttrAsString("current", null);
		}
	}

	static {
		GeneralContext.addEnvChangedListener(new EnvChangedListener() {
			public void envChanged() {
				synchronized (BIClusterManager.class) {
					sharedInstance = null;
				}
			}
		});
	}
}
