/*
 * Registers the slave-side socket actions and reports the slave operation code. At class
 * initialization, the static block puts every listed action into the inherited actions table under
 * the byte its getCMD returns, so an incoming command byte can find its handler there. actionOP
 * reports OP, 0x01, as this service's operation code.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.socket.SocketAbstractService;
import com.fr.bi.cluster.socket.SocketAction;

public class SocketSlaveService extends SocketAbstractService {
    public static final byte OP = 0x01;

    /**
     * To add a handler, list an instance here whose command byte no other listed action uses,
     * since each handler is stored under that byte.
     */
    private static SocketAction[] slaveActions = new SocketAction[]{
            new BIChangeSlaveStatusAction(),
            new BIClusterDeleteSlaveTempFolderAction(),
            new BIClusterReleaseAllIndexAction(),
            new BIClusterTestSlaveAction(),
            new BICreateNumberGroupedMapAction(),
            new BIGetFileFromSlaveAction(),
            new BIGetGroupCountFromSlaveAction(),
            new BIGetIndicesFromSlaveAction(),
            new BIGetRowsCountFromSlaveAction(),
            new BIGetRowsFromSlaveAction(),
            new BIGetRowValueFromSlaveAction(),
            new BIGetTableVersionFromSlaveAction(),
            new BIGetValueFromSlaveAction(),
            new BILoadGroupFromSalveAction(),
            new BILoadGroupGviFromSalveAction(),
            new BILoadGroupKeyFromSalveAction(),
            new BILoadGroupSizeFromSalveAction(),
            new BISlaveGenerateBasicLinkAction(),
            new BISlaveGenerateBasicTableAction(),
            new BISlaveGenerateInUseLinkAction(),
            new BISlaveGetTableDataColumnsDuringGCAction(),
            new BISlaveGetTableDataHasNoIndexDuringGCAction(),
            new BISlaveGetTableGeneratedAction(),
            new BISlaveRenameToCurrentDirectAction(),
            new BIGetNumberNullIndexAction(),
            new BIGetFormulaFilterIndexAction(),
            new BIGetDateNullIndexAction(),

    };

    static {
        int len = slaveActions.length;
        for (int i = 0; i < len; i++) {
            // Each entry is keyed by the action's own getCMD value and not by its place in this
            // list.
            actions.put(slaveActions[i].getCMD(), slaveActions[i]);
        }
    }

    @Override
    public byte actionOP() {
        return OP;
    }
}
