/*
 * Prepares a build task for the linked index of one relation, placed under the directory of that
 * relation's primary-key table. createTask works out the temp and cube paths and the relation
 * version. It returns null when a cube copy already passes the fixed-name version files (and
 * overwrite is off) or when any step throws. Otherwise it returns a CubeGenerateTask that targets
 * the temp file.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LinkedIndexBuilder {
    private BITableRelation relation;
    private String dbName;
    private String tableName;
    private String schema;
    private String dbLink;
    private boolean overwrite;

    /**
     * Database, schema, table and link all come from the primary key field, so the index lives
     * with the primary-key table.
     */
    public LinkedIndexBuilder(BITableRelation relation, boolean overwrite) {
        this.relation = relation;
        BITableField bitf = relation.getPrimaryKey();
        this.dbName = bitf.getDbName();
        this.tableName = bitf.getTableName();
        this.schema = bitf.getSchema();
        this.dbLink = bitf.getDBLink();
        this.overwrite = overwrite;
    }

    public CubeGenerateTask createTask() {
        try {
            // The temp directory is created eagerly, even if the task later turns out to be
            // unnecessary.
            String tempPath = CubeEngineUtils.getTempTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
            String cubePath = CubeEngineUtils.getCubeTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
            File f = new File(tempPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            BITableKey key = new BITableKey(dbName, schema, tableName, dbLink);
            // The version is computed for a chain of just this one relation, and the same value is
            // handed to the task.
            int version = CubeEngineUtils.getRelationVersion(getLoader(), new BITableRelation[]{relation} );
            // Only a single-relation name is built, so the file sits directly under linkedindex
            // with no nesting.
            String linkIndexName = LinkIndexGenerator.createLinkIndexName(relation);
            File newFile = new File(f, linkIndexName);
            File cubeFile = new File(cubePath, linkIndexName);
            // Returning null tells the caller there is nothing to build; the same null is returned
            // after an exception, so callers cannot tell the two cases apart.
            if (!overwrite && cubeFile.exists() && isIndexVersionValid(cubeFile, version)) {
                return null;
            }
            return new CubeGenerateTask(key, createColumnFieldKey(new BITableRelation[]{relation}), newFile, relation, version);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected TableIndexProvider getLoader() {
        return GeneratingTableIndexManager.getInstance();
    }

    /**
     * Relations for a table come from the generating object held by SingleCubeManager, not from a
     * prebuilt map.
     */
    protected Iterator<BITableRelation> getImportConnectionIterator2(BITableKey key) {
        return SingleCubeManager.getInstance().getGeneratringObject().getImportConnectionIterator(key);
    }

    /**
     * The key is anchored on the first relation's primary key and carries the whole chain; an
     * empty array yields null.
     */
    public ColumnFieldKey createColumnFieldKey(BITableRelation[] relations) {
        if (relations.length == 0) {
            return null;
        }
        BITableRelation relation = relations[0];
        return new ColumnFieldKey(relation.getPrimaryKey(), relations);
    }

    /**
     * Unlike LinkIndexGenerator, the version file names are fixed and not tied to a field name.
     * The first line must parse to 32, after which the relation version is checked, and any
     * exception means invalid.
     */
    private boolean isIndexVersionValid(File file, int version) {
        try {
            File v_f = new File(file, "version_indexindex.row.fcube");
            if (!v_f.exists()){
                return  false;
            }
            List<String> strings = BIBaseUtils.readFileByLines(v_f);
            if (strings.isEmpty() || Integer.parseInt(strings.get(0))!=32){
                return false;
            }
            return isRelationVersionValid(file, version);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Valid only when the first line of the relation version file equals the given version.
     */
    private boolean isRelationVersionValid(File file, int version) {
        try {
            File v_f = new File(file, "version_relationindex.row.fcube");
            if (!v_f.exists()){
                return  false;
            }
            List<String> strings = BIBaseUtils.readFileByLines(v_f);
            if (strings.isEmpty() || Integer.parseInt(strings.get(0))!=version){
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;

        }
    }
}
