/*
 * Process-wide manager that serves CubeTable indexes for reading and caches them by table key in
 * the inherited LRU map. getInstance hands out a lazily created singleton, and each environment
 * change swaps in a fresh manager and releases the old one's cache. A lookup first looks for a
 * matching analysis table and uses that table's own index. Otherwise it builds a
 * CubeTableIndexCache from the table's names and link.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.data.BITableDefine;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;

public class DefaultTableIndexManager extends AbstractTableIndexManager {

    private static DefaultTableIndexManager instance;

    static {
        // Registered once, when this class is initialized; each later environment change rebuilds
        // the singleton.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
               resetInstance();
            }
        });
    }

    public static synchronized DefaultTableIndexManager getInstance() {
        if (instance == null) {
            // The holder class is initialized on first use, so the default manager is not built
            // until someone asks for it; after a reset, this picks up the replacement.
            instance = ManagerHolder.instance;
        }
        return instance;
    }

    /**
     * Drops the old manager and installs a new instance in the holder, then releases the old
     * manager's cache outside the class lock.
     */
    private static void resetInstance() {
        DefaultTableIndexManager old;
        synchronized (DefaultTableIndexManager.class) {
            old = instance;
            instance = null;
            // Clearing instance makes the next getInstance read this new holder value.
            ManagerHolder.instance = new DefaultTableIndexManager();
        }
        if (old != null) {
        	old.releaseAll();
        }
    }

    private static class ManagerHolder {
        private static DefaultTableIndexManager instance = new DefaultTableIndexManager();
    }

    @Override
    public synchronized CubeTable getTableIndex(final BITableDefine tableDefine) {
    	// Both lookups use indexMap with the same createKey() value, so the fallback to
    	// getTableIndexByPath below reuses that key. Errors are logged and produce null.
    	return indexMap.get(tableDefine.createKey(), new ValueCreater<CubeTable>() {
    		
    		
			@Override
			public CubeTable createNewObject() {
				CubeTable e = null;
                try {
                    BIAbstractBusiTable table = CubeEngineUtils.findAnalysisTable(tableDefine.createKey());
                    if(table != null) {
                        e = table.getTableIndex();
                    } else {
                        e = getTableIndexByPath(tableDefine);
                    }
                }catch (Exception callable){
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
				try {
                   return new CubeTableIndexCache(tableDefine.getDbName(), tableDefine.getSchema(),tableDefine.getTableName(), tableDefine.getShowName(), tableDefine.getDBLink());
                } catch (Exception e) {
                    FRContext.getLogger().error("Cube存在问题，请查看日志检查数据连接等", e);
                }
                return null;
			}
		});
    }

}
