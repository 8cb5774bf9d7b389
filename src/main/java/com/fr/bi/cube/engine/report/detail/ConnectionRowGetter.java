/*
 * Resolves a row of one table to a row or values of a related table through an optional
 * DirectTableConnection. With a connection, every call is delegated to it. Without one, each
 * method falls back to local handling: it returns the row unchanged, wraps the given value, or
 * reads values from the cube table index registered for the given table definition.
 */
package com.fr.bi.cube.engine.report.detail;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.data.BITableDefine;

public class ConnectionRowGetter {

    /**
     * May be null, and null selects the fallback branch in every method below.
     */
    private DirectTableConnection connection;

    public ConnectionRowGetter(DirectTableConnection connection) {
        this.connection = connection;
    }


    public int getConnectedRow(int pRow) {
        if (connection == null) {
            return pRow;
        }
        return connection.getParentTableValue(pRow);
    }

    public Object[] getConnectedRows(BITableDefine td, GroupValueIndex gvi, int pRow) {
        if (connection == null) {
            return DirectTableConnection.getValueFromGvi(CubeIndexManager.getInstance().getTableIndex(td), new GroupValueIndex[]{gvi}, pRow);
        }
        return connection.getParentTableValues(gvi, pRow);
    }

    public Object[] getConnectedValues(BITableDefine targetTd, Object targetData, int currentRow, int parentRow) {
        if (connection == null) {
            // When both row positions are equal no lookup is needed, so the target value is
            // returned as a one-element array.
            if (currentRow == parentRow) {
                return new Object[]{targetData};
            } else {
                CubeTable cubeTable = CubeIndexManager.getInstance().getTableIndex(targetTd);
                // Looks up the index groups for targetData at currentRow in the target table's
                // cube index, then reads the values those groups map to at parentRow.
                GroupValueIndex[] gvi = cubeTable.getIndices(currentRow, new Object[]{targetData});
                return DirectTableConnection.getValueFromGvi(cubeTable, gvi, parentRow);
            }
        }
        return connection.getParentTableValues(targetData, currentRow, parentRow);
    }
}
