/*
 * Carries every call between cluster nodes over short-lived sockets. The master asks slaves for
 * indexes, rows, groups and counts, or tells them to build tables. Slaves tell the master
 * messages, status changes and table locations, or fetch its connections, table data and
 * relations. All calls go through ask, which opens a connection, writes one request, reads one
 * reply and closes. Calls whose answer is needed pass their failure to the caller, while
 * notifications and fetches with a fallback log it and return false, null or an empty iterator.
 */
package com.fr.bi.cluster.utils;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.BIClusterStatusManager;
import com.fr.bi.cluster.socket.master.SocketMasterService;
import com.fr.bi.cluster.socket.slave.SocketSlaveService;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.filter.FormulaFilter;
import com.fr.data.impl.Connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * 集群中节点之间的调用：主节点对从节点的请求，从节点对主节点的请求。
 * Each call opens a socket to the node's address "host:port", writes the service byte, the command
 * byte and the argument array, and reads back one reply object.
 */
public class BIClusterUtils {

    /**
     * Milliseconds allowed for connecting. Only the connect is timed, so reading the reply waits
     * as long as the peer keeps the socket open.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private BIClusterUtils() {
    }

    public static InetSocketAddress toSocketAddress(String address) {
        // The last colon splits host from port, so "node1:8080" gives host node1 and port 8080.
        // With no colon, lastIndexOf returns -1 and substring throws; a non-numeric port throws
        // NumberFormatException.
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * A connect timeout comes out as a SocketTimeoutException; a command that failed on the other
     * side closes the socket without a reply, which comes out as an IOException.
     */
    private static Object ask(String address, byte op, byte cmd, Serializable[] args) throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(toSocketAddress(address), CONNECT_TIMEOUT);
            // The output stream is created and flushed before the input stream is opened, because
            // the ObjectInputStream constructor blocks until the peer's stream header arrives; if
            // both sides opened their input first, both would wait forever.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeByte(op);
            out.writeByte(cmd);
            // The arguments go as one array, so the receiving action reads them by position, and
            // each call below must keep the order its action expects.
            out.writeObject(args);
            out.flush();
            return new ObjectInputStream(socket.getInputStream()).readObject();
        } finally {
            // Closed on success and failure alike, so every call uses a fresh connection.
            socket.close();
        }
    }

    private static Object askSlave(String ip, byte cmd, Serializable... args) throws Exception {
        return ask(ip, SocketSlaveService.OP, cmd, args);
    }

    private static Object askMaster(byte cmd, Serializable... args) throws Exception {
        return ask(BIClusterManager.getInstance().getMaster(), SocketMasterService.OP, cmd, args);
    }

    /**
     * A reply that cannot be written is only logged; the asking side then sees the stream end.
     */
    public static void writeObject(Object o, ObjectOutputStream out) {
        try {
            // Flushed after each object, so the reply is sent at once rather than held in the
            // stream's buffer.
            out.writeObject(o);
            out.flush();
        } catch (IOException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    public static void writeNull(ObjectOutputStream out) {
        writeObject(null, out);
    }

    /* ---------------- master -> slave ---------------- */

    public static GroupValueIndex[] getIndicesfromSlave(boolean isGenerating, String ip, BITableKey key, BITableRelation[] relations, int column, Object[] keys) throws Exception {
        // The request order differs from this method's parameters: key, isGenerating, column,
        // relations, keys. The slave's action reads them in this order, so it must not be changed
        // to follow the parameter list.
        return (GroupValueIndex[]) askSlave(ip, (byte) 19, key, isGenerating, column, relations, keys);
    }

    public static Object[] getRowsFromSlave(boolean isGenerating, String ip, BITableKey key, int column, int[] rows) throws Exception {
        return (Object[]) askSlave(ip, (byte) 21, key, isGenerating, column, rows);
    }

    public static Object getRowValueFromSlave(boolean isGenerating, String ip, BITableKey key, int column, int row) throws Exception {
        return askSlave(ip, (byte) 38, key, isGenerating, column, row);
    }

    /**
     * kind: 0 sum, 1 max, 2 min, 3 distinct count.
     */
    public static double getValueFromSlave(String ip, BITableKey key, GroupValueIndex gvi, int column, byte kind) throws Exception {
        // Here kind travels second, before gvi and column, and the reply is unboxed from Double.
        return (Double) askSlave(ip, (byte) 23, key, kind, gvi, column);
    }

    public static Object loadGroupFromSlave(boolean isGenerating, String ip, BITableKey key, BITableRelation[] relations, int column) throws Exception {
        return askSlave(ip, (byte) 24, key, isGenerating, column, relations);
    }

    public static GroupValueIndex loadGroupGviFromSlave(String ip, BITableKey key, BITableRelation[] relations, int column, int position, boolean isGenerating) throws Exception {
        // In the request, position comes before relations, while the method takes it after them.
        return (GroupValueIndex) askSlave(ip, (byte) 25, key, isGenerating, column, position, relations);
    }

    public static Object loadGroupKeyFromSlave(String ip, BITableKey key, BITableRelation[] relations, int column, int position, boolean isGenerating) throws Exception {
        return askSlave(ip, (byte) 26, key, isGenerating, column, position, relations);
    }

    public static int loadGroupSizeFromSlave(String ip, BITableKey key, int column, boolean isGenerating) throws Exception {
        // The Integer reply is unboxed, so a null reply raises NullPointerException here.
        return (Integer) askSlave(ip, (byte) 27, key, isGenerating, column);
    }

    public static GroupValueIndex createNumerNullIndex(String ip, BITableKey key, BITableRelation[] relations, int column) throws Exception {
        return (GroupValueIndex) askSlave(ip, (byte) 36, key, column, relations);
    }

    public static GroupValueIndex createDateNullIndex(String ip, BITableKey key, BITableRelation[] relations, int column) throws Exception {
        return (GroupValueIndex) askSlave(ip, (byte) 39, key, column, relations);
    }

    public static GroupValueIndex getFormulaFilterIndex(String ip, BITableKey key, FormulaFilter filter) throws Exception {
        return (GroupValueIndex) askSlave(ip, (byte) 37, key, filter);
    }

    public static Map<String, GroupValueIndex> createGroupedMap(String ip, BITableKey key, BITableRelation[] relations, int column, NumberGroup.GroupInfo[] infos, int sort) throws Exception {
        // The reply is cast unchecked to a map; sort travels before relations and infos.
        return (Map<String, GroupValueIndex>) askSlave(ip, (byte) 17, key, column, sort, relations, infos);
    }

    /**
     * The group count of each column of the table.
     */
    public static int[] getGroupCountFromSlave(boolean isGenerating, String ip, BITableKey key) throws Exception {
        return (int[]) askSlave(ip, (byte) 18, key, isGenerating);
    }

    public static Long getRowCountFromSlave(boolean isGenerating, String ip, BITableKey key) throws Exception {
        return (Long) askSlave(ip, (byte) 20, key, isGenerating);
    }

    public static int getTableVersionFromSalve(boolean isGenerating, String ip, BITableKey key) throws Exception {
        return (Integer) askSlave(ip, (byte) 22, key, isGenerating);
    }

    public static BIDataColumn[] getTableDataColumns(boolean isGenerating, String ip, BITableKey key) {
        try {
            // Failures are rethrown unchecked because this method declares no checked exception.
            return (BIDataColumn[]) askSlave(ip, (byte) 31, key, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * False also when the slave cannot be reached.
     */
    public static boolean isTableGenerated(String ip, String dbName, String schema, String tableName, String dbLink) {
        try {
            // Boolean.TRUE.equals also turns a null or non-Boolean reply into false.
            return Boolean.TRUE.equals(askSlave(ip, (byte) 33, new BITableKey(dbName, schema, tableName, dbLink)));
        } catch (Exception e) {
            FRContext.getLogger().error(ip + ":" + e.getMessage(), e);
            return false;
        }
    }

    public static void tellslaveTODO(String ip, byte cmd, Serializable[] args) throws Exception {
        // The reply is discarded; only a failure reaches the caller.
        askSlave(ip, cmd, args);
    }

    /**
     * Sends the command without arguments to every slave of the setting; a slave that fails is
     * only logged.
     */
    public static void tellAllSlavesTODO(byte cmd) {
        tellAllSlaves(cmd, new Serializable[0]);
    }

    public static void changeAllSlaveStatus(byte status) {
        // Each slave gets the status byte as its only argument.
        tellAllSlaves((byte) 13, new Serializable[]{status});
    }

    private static void tellAllSlaves(byte cmd, Serializable[] args) {
        // Slaves are asked one after another on this thread, so each unreachable one can add up to
        // the connect timeout before the next is tried.
        Iterator<String> it = BIClusterManager.getInstance().slaveListIterator();
        while (it.hasNext()) {
            String ip = it.next();
            try {
                tellslaveTODO(ip, cmd, args);
            } catch (Exception e) {
                FRContext.getLogger().error(ip + ":" + e.getMessage(), e);
            }
        }
    }

    /**
     * Tells each slave of the setting the master's address and the slave's own name, and counts
     * each slave that answers as idle (status 6).
     */
    public static void testSlaves() {
        String master = BIClusterManager.getInstance().getMaster();
        Iterator<String> it = BIClusterManager.getInstance().slaveListIterator();
        while (it.hasNext()) {
            String ip = it.next();
            try {
                // The reply must be the string "true"; a Boolean TRUE would not count. A slave
                // that fails is logged without its stack trace.
                if ("true".equals(askSlave(ip, (byte) 16, master, ip))) {
                    BIClusterStatusManager.getInstance().registSlaveStatue(ip, (byte) 6);
                }
            } catch (Exception e) {
                FRContext.getLogger().error("服务器:" + ip + "连接失败:" + e.getMessage());
            }
        }
    }

    /**
     * The slave builds in the background and reports status 6 when done, so it is marked busy
     * (status 5) before it is asked.
     */
    public static void tellSlaveToGenerateBasicTable(boolean relation, String ip, BITableKey key, int version) {
        tellSlaveToWork(ip, (byte) 29, key, version, relation);
    }

    public static void tellSlaveToGenerateBasicLink(String ip, BIBusiPack[] packs, HashSet<BITableKey> tables, boolean force) {
        tellSlaveToWork(ip, (byte) 28, packs, tables, force);
    }

    public static void tellSlaveToGenereateInUseLink(HashSet<ColumnFieldKey> keys, String ip, boolean force) {
        tellSlaveToWork(ip, (byte) 30, keys, force);
    }

    private static void tellSlaveToWork(String ip, byte cmd, Serializable... args) {
        // If the request fails, the slave is set back to 6, so a node that was never reached is
        // not left at 5.
        BIClusterStatusManager.getInstance().registSlaveStatue(ip, (byte) 5);
        try {
            tellslaveTODO(ip, cmd, args);
        } catch (Exception e) {
            FRContext.getLogger().error(ip + ":" + e.getMessage(), e);
            BIClusterStatusManager.getInstance().registSlaveStatue(ip, (byte) 6);
        }
    }

    /* ---------------- slave -> master ---------------- */

    public static void tellMasterMsg(String msg) {
        tellMaster(SocketMasterService.MESSAGE, msg);
    }

    public static void tellMasterSlaveStatusChange(String project, byte status) {
        // The project names the reporting slave; the master's SLAVE_STATUS action reads it first
        // and the status second.
        tellMaster(SocketMasterService.SLAVE_STATUS, project, status);
    }

    public static void registTable(BITableKey key, String project) {
        tellMaster(SocketMasterService.REGIST_TABLE, key, project);
    }

    private static void tellMaster(byte cmd, Serializable... args) {
        try {
            // A failure is only logged, so a slave keeps working while the master is unreachable;
            // the null reply is ignored.
            askMaster(cmd, args);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * The name of the slave holding the table, null when no slave does.
     */
    public static String getTablePathFormMaster(BITableKey key) throws Exception {
        // Unlike the other master fetches, this one throws, so the caller decides what an
        // unreachable master means.
        return (String) askMaster(SocketMasterService.TABLE_PATH, key);
    }

    /**
     * The master's data connection of that name; null when it has none or cannot be reached.
     */
    public static Connection getMasterConnection(String name) {
        try {
            // A connection that the master holds but cannot serialize also arrives as null.
            return (Connection) askMaster(SocketMasterService.CONNECTION, name);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    public static TableData getMasterTableData(String name) {
        try {
            // Null when the master's table data is not serializable or the master cannot be
            // reached.
            return (TableData) askMaster(SocketMasterService.TABLE_DATA, name);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The packs come from the master with the build request, so this is answered here.
     */
    public static boolean containsTable(BIBusiPack[] packs, BITableKey key) {
        return CubeEngineUtils.containsTableKey(key, packs, null);
    }

    /**
     * The master's relations with this table on the primary side; none when it cannot be reached.
     */
    public static Iterator<BITableRelation> getImportConnectionIterator(BITableKey key) {
        try {
            // The cast matches the ArrayList the master builds. A null reply throws inside the try
            // and, like a connection failure, yields an empty iterator.
            return ((ArrayList<BITableRelation>) askMaster(SocketMasterService.IMPORT_RELATIONS, key)).iterator();
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return new ArrayList<BITableRelation>().iterator();
        }
    }
}
