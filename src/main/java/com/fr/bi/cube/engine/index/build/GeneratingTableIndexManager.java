/*
 * Singleton manager that serves CubeTable indexes while a cube is being generated. It caches them
 * by table key in the inherited LRU map and, like the default manager, is rebuilt on each
 * environment change. Table lookups search the packs of the cube currently being generated. Only
 * tables with the db name compared below keep the index those packs provide; all others are read
 * from disk through getTableIndexByPath. That disk read prefers the temporary table directory when
 * it already holds version_cube.fcube, and otherwise uses the regular cube directory.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableDefine;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;

import java.io.File;

public class GeneratingTableIndexManager extends AbstractTableIndexManager {

    protected static GeneratingTableIndexManager instance;
    static {
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                resetInstance();
            }
        });
    }



    /**
     * Lazy: the holder class, and with it the first manager, is initialized only on the first
     * call.
     */
    public static synchronized GeneratingTableIndexManager getInstance() {
        if (instance == null) {
            instance = ManagerHolder.instance;
        }
        return instance;
    }

    /**
     * Replaces the manager, then releases the old one's cached tables outside the class lock.
     */
    private static void resetInstance() {
        GeneratingTableIndexManager old;
        synchronized (GeneratingTableIndexManager.class) {
            old = instance;
            // Nulling instance forces the next getInstance to pick up the manager stored on the
            // next line.
            instance = null;
            ManagerHolder.instance = new GeneratingTableIndexManager();
        }
        if (old != null) {
            old.releaseAll();
        }
    }

    private static class ManagerHolder {
        private static GeneratingTableIndexManager instance = new GeneratingTableIndexManager();
    }

    /**
     * 获得列表的唯一键，可能分析字段和定义字段有区别
     */
    public ColumnKey getColumnKey(BIAbstractFieldDefine column){
        return new DefineColumnKey(column);
    }


    @Override
    public synchronized CubeTable getTableIndex(final BITableDefine tableDefine) {
        return indexMap.get(tableDefine.createKey(), new ValueCreater<CubeTable>() {


            @Override
            public CubeTable createNewObject() {
                CubeTable e = null;
                try {
                    // Searches only the packs of the object currently being generated, not the
                    // analysis tables the default manager uses.
                    BIAbstractBusiTable table = CubeEngineUtils.findTableInPacks(tableDefine.createKey(), SingleCubeManager.getInstance().getGeneratringObject().getPacks());
                    if (table != null) {
                        e = table.getGeneratingTableIndex();
                    } else {
                        e = getTableIndexByPath(tableDefine);
                    }

                    // Only this db name keeps e; every other table discards what was found above
                    // and is resolved by path.
                    if(ComparatorUtils.equals(tableDefine.getDbName(),"__FR_BI_ETL__")){
                        return e;
                    }
                    return getTableIndexByPath(tableDefine);
                } catch (Exception callable) {
                    FRContext.getLogger().error("Cube存在问题，请查看日志检查数据连接等", callable);
                }
                return e;
            }
        });
    }



    @Override
    public synchronized CubeTable getTableIndexByPath(final BITableDefine tableDefine) {
    	return indexMap.get(tableDefine.createKey(), new ValueCreater<CubeTable>() {
    		
    		
			@Override
			public CubeTable createNewObject() {
				CubeTableIndexCache cache = null;
                try {
                    String basePath = CubeEngineUtils.getTempTablePath(tableDefine.getDbName(), tableDefine.getSchema(), tableDefine.getTableName(),tableDefine.getDBLink());
                    File versionCube = new File(basePath, "version_cube.fcube");
                    // When the temp directory has no version file, the cube directory is used
                    // instead.
                    if(!versionCube.exists()){
                        basePath = CubeEngineUtils.getCubeTablePath(tableDefine.getDbName(), tableDefine.getSchema(), tableDefine.getTableName(), tableDefine.getDBLink());
                    }
                    cache = new CubeTableIndexCache(basePath, tableDefine.getDbName(),tableDefine.getSchema(),tableDefine.getTableName(), tableDefine.getShowName(), tableDefine.getDBLink());
                } catch (Exception e) {
                    FRContext.getLogger().error("Cube存在问题，请查看日志检查数据连接等: " + e.getMessage());
                    // Unlike the default manager, a failed build is rethrown here instead of being
                    // returned as null.
                    throw new RuntimeException(e);
                }
                return cache;
			}
		});
    }


}
