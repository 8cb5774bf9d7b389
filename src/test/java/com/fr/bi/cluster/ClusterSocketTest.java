package com.fr.bi.cluster;

import com.fr.base.FRContext;
import com.fr.bi.cluster.socket.master.SocketMasterService;
import com.fr.bi.cluster.socket.slave.SocketSlaveService;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeFileUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A master and a slave on loopback ports: the master reads the row count of a cube table the
 * slave holds.
 */
public class ClusterSocketTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String oldEnv;
    private ServerSocket master;
    private ServerSocket slave;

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

    @Test
    public void masterReadsRowCountFromSlave() throws Exception {
        master = new SocketMasterService().listen("127.0.0.1:0");
        slave = new SocketSlaveService().listen("127.0.0.1:0");
        String masterIp = "127.0.0.1:" + master.getLocalPort();
        String slaveIp = "127.0.0.1:" + slave.getLocalPort();
        File setting = new File(folder.getRoot(), "resources/bi_cluster.xml");
        setting.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(setting);
        out.write(("<ClusterSetting master=\"" + masterIp + "\" current=\"" + masterIp + "\">"
                + "<slave ip=\"" + slaveIp + "\"/></ClusterSetting>").getBytes("UTF-8"));
        out.close();
        // the host moves to the new env once its cluster setting is there
        FRContext.getCurrentEnv();

        // The slave learns the master and its own name, and counts as idle.
        BIClusterUtils.testSlaves();
        assertTrue(BIClusterStatusManager.getInstance().isSlaveReady(slaveIp));

        // A built table of 3 rows on the slave, registered with the master as the slave does.
        BITableKey key = new BITableKey("db", "schema", "t1", null);
        CubeFileUtils.writeValueListToFile(Arrays.asList("3"),
                new File(CubeEngineUtils.getCubeTablePath(key.getDbName(), key.getSchema(), key.getTableName(), key.getDBLink()), "other.fcube"));
        BIClusterUtils.registTable(key, slaveIp);

        assertEquals(Long.valueOf(3), BIClusterUtils.getRowCountFromSlave(false, slaveIp, key));
    }
}
