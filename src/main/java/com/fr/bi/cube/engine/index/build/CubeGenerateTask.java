/*
 * Builds the row-linked index for one table over a single relation. It can run directly through
 * generateCube or be submitted as a Callable whose result is always null. It looks up the table
 * through a provider, ensures the target directory exists, builds a connection chain for the
 * relation, and has the table write the linked index there.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.log.BILogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CubeGenerateTask implements CubeGenerator, Callable<Object> {
    private BITableKey tableKey;
    private ColumnFieldKey fieldKey;
    private File file;
    private BITableRelation relation;
    private int groupSize;

    public CubeGenerateTask(BITableKey key,
                            ColumnFieldKey fieldKey, File file, BITableRelation relation, int groupSize) {
        this.tableKey = key;
        this.fieldKey = fieldKey;
        this.file = file;
        this.relation = relation;
        this.groupSize = groupSize;
    }

    @Override
    public Object call() throws Exception {
        this.generateCube();
        return null;
    }

    @Override
    public void generateCube() {
        TableIndexProvider provider = getTableIndexProvider();
        CubeTable table = provider.getTableIndex(tableKey);
        if (!file.exists()) {
            file.mkdirs();
        }
        List<BITableRelation> relationList = new ArrayList<BITableRelation>();
        relationList.add(relation);

        /*
         * build and release TableConnection
         */
        DirectTableConnection tableConnection = null;
        try {
            tableConnection = CubeEngineUtils.buildConnectionChain(provider, relationList);
            // groupSize is passed as the method's version argument. A null table from the provider
            // fails here and is handled by the catch below.
            table.createRowLinkedIndexMap(fieldKey, file, tableConnection, groupSize);
        }catch (Throwable e){
            FRContext.getLogger().error(e.getMessage(), e);
            BILogManager.getInstance().error_relation(fieldKey, e.getClass().getName() + ":" + e.getMessage());
        }finally {
            if(tableConnection != null){
                tableConnection.release();
            }
        }
    }

    /**
     * Defaults to the generating manager; a subclass can override this to read tables from another
     * provider.
     */
    protected TableIndexProvider getTableIndexProvider(){
        return GeneratingTableIndexManager.getInstance();
    }
}
