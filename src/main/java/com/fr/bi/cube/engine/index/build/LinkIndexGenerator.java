/*
 * Regenerates the linked index files for a set of column keys, each carrying a chain of table
 * relations. generateCube goes through the keys and skips any key with no relations or whose field
 * is the first relation's primary key field. For each other key it builds a nested directory name
 * from the relation chain and asks the key's table index to write into the temp linkedindex
 * folder, unless a copy under the cube folder passes the version checks. The static
 * createLinkIndexName overloads produce these names and are reused by the other builders, and call
 * runs the whole pass on an executor.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIFieldDefine;
import com.fr.bi.log.BILogManager;
import com.fr.general.ComparatorUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class LinkIndexGenerator implements CubeGenerator, Callable<Object> {
    /**
     * Keys to rebuild; being a HashSet, duplicates collapse and iteration order is unrelated to
     * insertion order.
     */
    private Set<ColumnFieldKey> keys = new HashSet<ColumnFieldKey>();
    /**
     * When true, indexes are rebuilt even if the cube copy and its version files match.
     */
    private boolean overwrite;

    public LinkIndexGenerator(ColumnFieldKey key, boolean overwrite) {
        // A null key is dropped, leaving the set empty so that basicRealationEquals accepts any
        // first key.
        if (key != null) {
            keys.add(key);
        }
        this.overwrite = overwrite;
    }

    public void addColumnFieldKey(ColumnFieldKey key) {
        keys.add(key);
    }

    /**
     * An empty set returns true so any key can start a group; otherwise the key is compared with
     * whichever stored key the iterator yields first, so the answer only stands for the whole set
     * when all stored keys match each other by relationEquals.
     */
    public boolean basicRealationEquals(ColumnFieldKey key) {
        if (keys.isEmpty()) {
            return true;
        }
        if (key == null) {
            return false;
        }
        return keys.iterator().next().relationEquals(key);
    }

    @Override
    public Object call() throws Exception {
        generateCube();
        return null;
    }

    protected TableIndexProvider getLoader() {
        return GeneratingTableIndexManager.getInstance();
    }

    @Override
    public void generateCube() {
        TableIndexProvider loader = getLoader();
        Iterator<ColumnFieldKey> iter = keys.iterator();
        while (iter.hasNext()) {
            ColumnFieldKey key = iter.next();
            try {
                // The key's own table index is fetched before the skip checks below, so it is
                // loaded even for keys that are then skipped.
                CubeTable cubeTableIndexCache = loader.getTableIndex(key.createKey());
                // 重新生成没有主键的所有关联索引
                BITableRelation[] relations = key.getRelations();
                if (relations == null || relations.length == 0) {
                    continue;
                }
                // Keys whose field is the primary key field of the first relation are skipped and
                // get no linked index here.
                if (ComparatorUtils.equals(relations[0].getPrimaryKey().getFieldName(), key.getFieldName())) {
                    continue;
                }
                String dbName = key.getDbName();
                String schema = key.getSchema();
                String tableName = key.getTableName();
                String dbLink = key.getDBLink();
                // Temp and cube paths share the same relative layout, so the name computed below
                // points at the matching file in both trees.
                String tempPath = CubeEngineUtils.getTempTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
                String cubePath = CubeEngineUtils.getCubeTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
                File f = new File(tempPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // The name holds one segment per relation, joined by the separator, so a longer
                // chain nests one directory deeper per relation.
                String linkIndexName = createLinkIndexName(relations);
                File newFile = new File(tempPath, linkIndexName);
                File cubeFile = new File(cubePath, linkIndexName);
                // The size passed to the writer is the row count of the table at the far end of
                // the chain, the foreign-key table of the last relation.
                long size = loader
                        .getTableIndex(
                                relations[relations.length - 1].getForeignKey().createKey())
                        .getRowCount();
                // An existing cube copy is kept only when overwrite is off and both version files
                // under it match.
                if (!overwrite && cubeFile.exists()
                        && isIndexVersionValid(cubeFile, CubeEngineUtils.getRelationVersion(loader, key.getRelations()), key)) {
                    continue;
                }
                try {
                    cubeTableIndexCache.createInUseLinkedIndexMap(loader, key, newFile, size);
                } catch (Throwable e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    BILogManager.getInstance().error_relation(key, e.getClass().getName() + ":" + e.getMessage());
                }
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
                BILogManager.getInstance().error_relation(key, e.getClass().getName() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Field definitions for both ends come from getFieldDefineWithMd5; for primary key (d,s,t,f)
     * and foreign key (d2,s2,t2,f2) the name is "linkedindexd_s_t_f_TO_d2_s2_t2_f2".
     */
    public static String createLinkIndexName(BITableRelation relation) {
        BIFieldDefine pd = CubeEngineUtils.getFieldDefineWithMd5(relation.getPrimaryKey());
        BIFieldDefine fd = CubeEngineUtils.getFieldDefineWithMd5(relation.getForeignKey());
        return new StringBuffer()
                .append("linkedindex")
                .append(pd.getDbName()).append("_")
                .append(pd.getSchema()).append("_")
                .append(pd.getTableName()).append("_")
                .append(pd.getFieldName()).append("_")
                .append("TO")
                .append("_")
                .append(fd.getDbName()).append("_")
                .append(fd.getSchema()).append("_")
                .append(fd.getTableName()).append("_")
                .append(fd.getFieldName()).toString();
    }

    /**
     * Produces rootPath, then a linkedindex folder, then the nested per-relation path.
     */
    public static String createLinkIndexName(String rootPath, BITableRelation[] relations) {

        return rootPath + File.separator
                + "linkedindex" + File.separator
                + createLinkIndexName(relations);
    }

    /**
     * Joins one name per relation with the file separator and drops the trailing separator; an
     * empty array makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static String createLinkIndexName(BITableRelation[] relations) {
        StringBuffer strBuf = new StringBuffer();
        for (BITableRelation relation : relations) {
            strBuf.append(createLinkIndexName(relation));
            strBuf.append(File.separator);
        }
        return strBuf.substring(0, strBuf.length() - 1);
    }

    /**
     * The version file names include the key's field name. The first line of the index file must
     * parse to exactly 32, and only then is the relation version file checked. Any read or parse
     * exception counts as invalid, which forces a rebuild.
     */
    private boolean isIndexVersionValid(File file, int version, ColumnFieldKey key) {
        try {
            File v_f = new File(file, "version_index" + key.getFieldName() + ".fcube");
            if (!v_f.exists()) {
                return false;
            }
            List<String> strings = BIBaseUtils.readFileByLines(v_f);
            if (strings.isEmpty() || Integer.parseInt(strings.get(0)) != 32) {
                return false;
            }
            return isRelationVersionValid(file, version, key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Valid only when the first line of the relation version file equals the version computed for
     * the current relations.
     */
    private boolean isRelationVersionValid(File file, int version, ColumnFieldKey key) {
        try {
            File v_f = new File(file, "version_relation" + key.getFieldName() + ".fcube");
            if (!v_f.exists()) {
                return false;
            }
            List<String> strings = BIBaseUtils.readFileByLines(v_f);
            if (strings.isEmpty() || Integer.parseInt(strings.get(0)) != version) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;

        }
    }

    /**
     * Nothing to release; the set of keys stays as it is after a run.
     */
    public void release() {

    }
}
