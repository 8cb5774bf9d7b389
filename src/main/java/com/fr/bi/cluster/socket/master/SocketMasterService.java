/*
 * Answers the requests that slave nodes send to the master. Each command is an anonymous action
 * keyed by its command byte, and all of them are registered into the shared command map when the
 * class loads; the request's OP byte picks this service. Each action casts its arguments by
 * position, calls the status, datasource or connection managers, and writes one reply object,
 * which is null for plain notifications.
 */
package com.fr.bi.cluster.socket.master;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterStatusManager;
import com.fr.bi.cluster.socket.SocketAbstractService;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.data.BITableKey;
import com.fr.file.DatasourceManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 主节点接收从节点的消息：进度信息、从节点状态、表所在的从节点，以及从节点要用的数据连接和表关系。
 * Its command numbers lie below the slave commands (13-39), since the command map is shared.
 */
public class SocketMasterService extends SocketAbstractService {
    /**
     * The service byte a caller writes first; BIClusterUtils.askMaster sends it so that the
     * request reaches these actions.
     */
    public static final byte OP = 0x02;

    /**
     * BIClusterUtils sends these same constants, and each action below reads args in the order its
     * sender there passes them.
     */
    public static final byte MESSAGE = 1;
    public static final byte SLAVE_STATUS = 2;
    public static final byte REGIST_TABLE = 3;
    public static final byte TABLE_PATH = 4;
    public static final byte CONNECTION = 5;
    public static final byte TABLE_DATA = 6;
    public static final byte IMPORT_RELATIONS = 7;

    private static SocketAction[] masterActions = new SocketAction[]{
            new MasterAction(MESSAGE) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    // args[0] is the slave's message text; the null reply only lets the asking
                    // side's readObject return.
                    FRContext.getLogger().info((String) args[0]);
                    BIClusterUtils.writeNull(out);
                }
            },
            new MasterAction(SLAVE_STATUS) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    // args[0] names the slave and args[1] is its status byte, in the order
                    // tellMasterSlaveStatusChange sends them.
                    BIClusterStatusManager.getInstance().registSlaveStatue((String) args[0], (Byte) args[1]);
                    BIClusterUtils.writeNull(out);
                }
            },
            new MasterAction(REGIST_TABLE) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    BIClusterStatusManager.getInstance().registTableIP((BITableKey) args[0], (String) args[1]);
                    BIClusterUtils.writeNull(out);
                }
            },
            new MasterAction(TABLE_PATH) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    // The reply is the status manager's entry for the table key, and
                    // getTablePathFormMaster reads it as a String.
                    BIClusterUtils.writeObject(BIClusterStatusManager.getInstance().getTableIP((BITableKey) args[0]), out);
                }
            },
            new MasterAction(CONNECTION) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    writeIfSerializable(DatasourceManager.getInstance().getConnection((String) args[0]), out);
                }
            },
            new MasterAction(TABLE_DATA) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    writeIfSerializable(DatasourceManager.getInstance().getTableData((String) args[0]), out);
                }
            },
            new MasterAction(IMPORT_RELATIONS) {
                @Override
                public void actionCMD(ObjectOutputStream out, Serializable[] args) {
                    // The relations are copied into an ArrayList because the iterator need not be
                    // serializable. getImportConnectionIterator casts the reply back to ArrayList,
                    // so the reply type must stay an ArrayList.
                    ArrayList<BITableRelation> list = new ArrayList<BITableRelation>();
                    Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator((BITableKey) args[0]);
                    while (it.hasNext()) {
                        list.add(it.next());
                    }
                    BIClusterUtils.writeObject(list, out);
                }
            },
    };

    static {
        // Runs once at class load, so these commands can only be answered once this class is
        // loaded; a later put with the same byte would replace the earlier action.
        for (SocketAction action : masterActions) {
            actions.put(action.getCMD(), action);
        }
    }

    /**
     * Only a serializable object can cross the socket; anything else is answered with null.
     */
    private static void writeIfSerializable(Object o, ObjectOutputStream out) {
        // For example, a non-serializable connection is answered with null instead of failing
        // inside writeObject, so the slave gets null rather than a stream that ends without a
        // reply.
        BIClusterUtils.writeObject(o instanceof Serializable ? o : null, out);
    }

    @Override
    public byte actionOP() {
        return OP;
    }

    /**
     * Holds the command byte for getCMD, so each subclass only supplies actionCMD.
     */
    private abstract static class MasterAction implements SocketAction {
        private byte cmd;

        MasterAction(byte cmd) {
            this.cmd = cmd;
        }

        @Override
        public byte getCMD() {
            return cmd;
        }
    }
}
