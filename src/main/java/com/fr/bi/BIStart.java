/*
 * Wires the BI module into the host web server. init registers six services with HostServer,
 * publishes the licence summary to FBIOpenEntryService, starts the socket listener on cluster
 * slave nodes, and then has the cube manager generate cubes. main runs init before starting the
 * server, so all of this is done before the port opens.
 */
package com.fr.bi;

import com.fr.base.FRContext;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.socket.slave.SocketSlaveService;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.web.action.BIThirdPartyService;
import com.fr.bi.web.action2.BIConfigureService;
import com.fr.bi.web.action3.BIDeziService;
import com.fr.bi.web.actions.BIActionService;
import com.fr.bi.web.actions.BiDesignService;
import com.fr.bi.web.actions2.FBIOpenEntryService;
import com.fr.web.core.HostServer;

/**
 * 把BI模块接到宿主平台上：注册各Service，准备许可信息，启动Cube管理
 */
public class BIStart {

    /**
     * 注册BI的Service并启动Cube管理
     */
    public static void init() throws Exception {
        HostServer.register(new FBIOpenEntryService());
        HostServer.register(new BIActionService());
        HostServer.register(new BiDesignService());
        HostServer.register(new BIThirdPartyService());
        HostServer.register(new BIDeziService());
        HostServer.register(new BIConfigureService());
        // The edition flags are computed once, at this point of startup, and handed to the entry
        // service as a ready JSON object.
        FBIOpenEntryService.VTJSONObject = VT4FBI.toJSONObject();
        // 集群的从节点在自己的地址上接收主节点的命令
        BIClusterManager cluster = BIClusterManager.getInstance();
        // Only a clustered node that is not the master listens; a master or a standalone server
        // skips this step.
        if (cluster.useCluster() && !cluster.isMaster()) {
            new SocketSlaveService().listen(cluster.getCurrentProject());
        }
        CubeManager.getCubeManager().generateCubes();
    }

    /**
     * 启动宿主的web服务，端口取系统属性bi.port（默认8075），资源目录取bi.env
     */
    public static void main(String[] args) throws Exception {
        init();
        // Integer.getInteger gives 8075 when bi.port is unset or not a number. HostServer.start
        // returns the port it used, and that port is what the log line reports.
        int port = HostServer.start(Integer.getInteger("bi.port", 8075).intValue());
        FRContext.getLogger().info("BI started at http://127.0.0.1:" + port + HostServer.SERVLET_URL);
    }
}
