package com.fr.bi.cluster;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIDBBusiTable;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.loader.ClusterTableIndex;
import com.fr.bi.cluster.socket.master.SocketMasterService;
import com.fr.bi.cluster.socket.slave.SocketSlaveService;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Statement;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A master and a slave on loopback ports in one JVM: the master has the slave build the cube of a
 * table (the stages of ClusterCubeManager.generateCubes, sent one by one), then reads its groups
 * and sums from the slave through a ClusterTableIndex, as its reading loader does for a table on a
 * slave. Both nodes share the JVM's singletons (the cube manager among them), so the master's
 * generateCubes itself is not run here: its temp-folder command would reach the master's own
 * manager.
 */
public class ClusterSocketTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String oldEnv;
    private ServerSocket master;
    private ServerSocket slave;
    private String slaveIp;

    @Before
    public void setUp() {
        oldEnv = System.getProperty("bi.env");
        System.setProperty("bi.env", folder.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        master.close();
        slave.close();
        if (oldEnv == null) {
            System.clearProperty("bi.env");
        } else {
            System.setProperty("bi.env", oldEnv);
        }
    }

    private void waitForSlave() throws InterruptedException {
        for (int i = 0; i < 200 && !BIClusterStatusManager.getInstance().isSlaveReady(slaveIp); i++) {
            Thread.sleep(50);
        }
        assertTrue(BIClusterStatusManager.getInstance().isSlaveReady(slaveIp));
    }

    /**
     * Starts the master and the slave on loopback ports and writes their cluster setting; answers
     * the master's address.
     */
    private String startNodes() throws Exception {
        master = new SocketMasterService().listen("127.0.0.1:0");
        slave = new SocketSlaveService().listen("127.0.0.1:0");
        String masterIp = "127.0.0.1:" + master.getLocalPort();
        slaveIp = "127.0.0.1:" + slave.getLocalPort();
        File setting = new File(folder.getRoot(), "resources/bi_cluster.xml");
        setting.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(setting);
        out.write(("<ClusterSetting useCluster=\"true\" master=\"" + masterIp + "\" current=\"" + masterIp + "\">"
                + "<slave ip=\"" + slaveIp + "\"/></ClusterSetting>").getBytes("UTF-8"));
        out.close();
        // the host moves to the new env once its cluster setting is there
        FRContext.getCurrentEnv();
        return masterIp;
    }

    @Test
    public void aRequestWithAClassOutsideTheClusterTypesIsRefused() throws Exception {
        String masterIp = startNodes();
        BIClusterUtils.tellslaveTODO(slaveIp, (byte) 16, new Serializable[]{masterIp, slaveIp});
        try {
            // a harmless serializable JDK class that no cluster command carries
            BIClusterUtils.tellslaveTODO(slaveIp, (byte) 16, new Serializable[]{masterIp, slaveIp, new Point(1, 2)});
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void theMasterGivesItsConnectionOnlyToANodeOfTheSetting() throws Exception {
        startNodes();
        JDBCDatabaseConnection db = new JDBCDatabaseConnection();
        db.setPassword("secret");
        DatasourceManager.getInstance().putConnection("shop", db);
        assertEquals("secret", ((JDBCDatabaseConnection) BIClusterUtils.getMasterConnection("shop")).getPassword());
        // a loopback address that is no node of the setting
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress("127.0.0.2", 0));
        socket.connect(master.getLocalSocketAddress());
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeByte(SocketMasterService.OP);
        out.writeByte(SocketMasterService.CONNECTION);
        out.writeObject(new Serializable[]{"shop"});
        out.flush();
        try {
            new ObjectInputStream(socket.getInputStream()).readObject();
            fail();
        } catch (IOException expected) {
        } finally {
            socket.close();
        }
    }

    @Test
    public void masterBuildsATableOnTheSlaveAndReadsItsGroups() throws Exception {
        startNodes();

        // The master's data connection, which the slave reads through the master.
        JDBCDatabaseConnection db = new JDBCDatabaseConnection();
        db.setDriver("org.hsqldb.jdbc.JDBCDriver");
        db.setURL("jdbc:hsqldb:mem:cluster");
        db.setUser("SA");
        db.setPassword("");
        Statement s = db.createConnection().createStatement();
        s.execute("CREATE TABLE SALES (ID INT PRIMARY KEY, REGION VARCHAR(20), AMOUNT INT, DAY DATE)");
        s.execute("INSERT INTO SALES VALUES (1,'north',10,'2020-01-01'),(2,'south',20,'2020-01-02'),(3,'north',5,'2020-01-01'),(4,'east',7,'2020-01-03')");
        DatasourceManager.getInstance().putConnection("shop", db);
        BITableKey key = new BITableKey("shop", "PUBLIC", "SALES", null);
        BIBusiPack pack = new BIBusiPack();
        pack.setName("sales");
        pack.addTableWithoutGenerateCube(new BIDBBusiTable("shop", "PUBLIC", "SALES", null));

        // The slave learns the master and its own name, and counts as idle.
        BIClusterUtils.testSlaves();
        assertTrue(BIClusterStatusManager.getInstance().isSlaveReady(slaveIp));
        BIClusterUtils.tellAllSlavesTODO((byte) 14);
        assertFalse(BIClusterUtils.isTableGenerated(slaveIp, "shop", "PUBLIC", "SALES", null));

        // The build stages: the table, its basic links (with the packs), then temp into current.
        BIClusterUtils.tellSlaveToGenerateBasicTable(false, slaveIp, key, 0);
        waitForSlave();
        assertEquals(slaveIp, BIClusterStatusManager.getInstance().getTableIP(key));
        HashSet<BITableKey> tables = new HashSet<BITableKey>();
        tables.add(key);
        BIClusterUtils.tellSlaveToGenerateBasicLink(slaveIp, new BIBusiPack[]{pack}, tables, false);
        waitForSlave();
        BIClusterUtils.tellslaveTODO(slaveIp, (byte) 34, new Serializable[]{false});
        assertTrue(new File(CubeEngineUtils.getCubeTablePath("shop", "PUBLIC", "SALES", null), "linkedindex").isDirectory());
        assertTrue(BIClusterUtils.isTableGenerated(slaveIp, "shop", "PUBLIC", "SALES", null));
        // with nothing left to replace, the slave still tells the waiting master it is idle
        BIClusterStatusManager.getInstance().registSlaveStatue(slaveIp, (byte) 5);
        BIClusterUtils.tellslaveTODO(slaveIp, (byte) 34, new Serializable[]{false});
        waitForSlave();

        // The master reads the table on the slave.
        ClusterTableIndex table = new ClusterTableIndex(slaveIp, "shop", "PUBLIC", "SALES", null, null);
        assertEquals(4, table.getRowCount());
        assertEquals(42.0, table.getSUMValue(table.getAllShowIndex(), 2), 0);
        CubeIndexGetter regions = table.loadGroup(new BITableRelation[0], 1);
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < regions.size(); i++) {
            got.append(regions.getKey(i)).append('=').append(table.getSUMValue(regions.getGroupValueIndex(i), 2)).append(' ');
        }
        assertEquals("east=7.0 north=15.0 south=20.0 ", got.toString());
        // a date column's group comes over whole
        CubeIndexGetter days = table.loadGroup(new BITableRelation[0], 3);
        assertEquals(3, days.size());
        assertEquals(15.0, table.getSUMValue(days.getGroupValueIndex(0), 2), 0);
        // with the slave that holds the table out of reach, a group of it is an error, not an empty column
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        BIClusterStatusManager.getInstance().registTableIP(key, "127.0.0.1:" + gone.getLocalPort());
        try {
            table.loadGroup(new BITableRelation[0], 1);
            fail();
        } catch (RuntimeException expected) {
        }
        s.execute("SHUTDOWN");
    }
}
