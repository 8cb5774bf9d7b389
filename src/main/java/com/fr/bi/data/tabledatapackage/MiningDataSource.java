/*
 * Produces the rows of a mining table by running, or reusing, its MiningStream and writing the
 * stream's output into column writers. Writers 0 to fieldSize-1 receive the attribute columns, and
 * writers[fieldSize] receives the prediction. The mining table is looked up by name in
 * BIDataSourceManager for both the schema and the data.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTableIndexCache;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.db.MiningTable;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.log.BILogManager;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONArray;

import java.util.LinkedList;

public class MiningDataSource extends BINoneSchemaAndLinkDataSource {

    protected MiningDataSource(String schema, String tableName) {
        super("__FR_BI_MINING__", schema, tableName);
    }

    @Override
    public BITable getBaseBITable() {
        return BIDataSourceManager.getInstance().getMiningTable(table.getTableName()).getTable();
    }

    @Override
    public JSONArray getDistinctValues(BIDataColumn col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long writeSimpleIndex(NIOWriter[] writers, long indexBeginTime, BIDataColumn[] columns, int group) {
        MiningTable miningTable = BIDataSourceManager.getInstance().getMiningTable(table.getTableName());
        MiningStream message;
        message = miningTable.table2Stream();
        sqlTime = System.currentTimeMillis();
        // A stored stream with state above 3 is reused as it is. Otherwise the stream from
        // table2Stream is used, and only when its state is at most 1 is it fed two cube queries
        // over the same targets and dimensions, one unfiltered and one with the user's filter,
        // then initialised and processed.
        if (miningTable.getStream() != null && miningTable.getStream().getState() > 3) {
            message = miningTable.getStream();
        } else {
            // The filter comes from a session built with the mining table's user ID, so the
            // filtered query reflects that user's restrictions.
            BIDesignSessionIDInfo session = new BIDesignSessionIDInfo(null, null, miningTable.getUserID());
            TargetFilter filter = session.getFilter();
            if (message.getState() <= 1) {
                CubeIndexManager cubeManager = CubeIndexManager.getInstance();
                message.setStream(cubeManager.queryTargetNode(miningTable.getTargets(), miningTable.getDimensions()),
                        cubeManager.queryTargetNodeWithFilter(miningTable.getTargets(), miningTable.getDimensions(), filter));
                message.init();
                message.process();
            }
        }
        /*渲染数据*/
        double[][] learner = message.outputInstances();

        double[] prediction = message.outputPrediction();

        int[] classes = message.getAttrClass();

        LinkedList[] values = message.getAttrValues();
        /*渲染主体*/
        long rowCount = 0;
        CubeTableIndexCache value = null;
        int fieldSize = message.getAttrUse().length;
        int miningSize = learner[0].length;
        try {
            for (int i = 0; i < fieldSize; i++) {
                // For class 1 attributes, the stored double is an index into that attribute's
                // value list. For example, 2.0 writes values[i].get(2); other attributes write the
                // number itself.
                if (classes[i] == 1) {
                    for (int r = 0; r < miningSize; r++) {
                        String mining = (String) values[i].get((int) learner[i][r]);
                        writers[i].add(r, mining);
                    }
                } else {
                    for (int r = 0; r < miningSize; r++) {
                        writers[i].add(r, learner[i][r]);
                    }
                }
            }
            // The prediction is decoded the same way, using the class and value list of the
            // attribute at getPID.
            if (classes[message.getPID()] == 1) {
                for (int r = 0; r < miningSize; r++) {
                    String mining = (String) values[message.getPID()].get((int) prediction[r]);
                    writers[fieldSize].add(r, mining);
                }
            } else {
                for (int r = 0; r < miningSize; r++) {
                    writers[fieldSize].add(r, prediction[r]);
                }
            }

			/*索引*/
            for (int i = 0; i < fieldSize; i++) {
                if (writers[i] != null) {
                    writers[i].save();
                }
            }
            System.out.println("读取完成进度：100%");
            BILogManager.getInstance().info_table(table, System.currentTimeMillis() - indexBeginTime);
            return miningSize;
        } catch (Throwable e) {
            // Errors reach the caller wrapped in a RuntimeException; the writers are still cleared
            // in finally.
            throw new RuntimeException(e);
        } finally {
            if (value != null) {
                value.release();
            }
            // Attribute writer slots are cleared and nulled after saving, leaving the caller's
            // array entries null.
            for (int i = 0; i < fieldSize; i++) {
                if (writers[i] != null) {
                    writers[i].clear();
                    writers[i] = null;
                }
            }
        }
    }

    @Override
    protected boolean isCluster() {
        return false;
    }
}
