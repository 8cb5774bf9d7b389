/*
 * Builds the linked indexes of one table by following every relation chain that starts from it.
 * generateCube loads the table index and, if there is one, starts a depth-first walk. Each step
 * appends one relation to the path, writes an ID linked index for the origin table over that path
 * unless a valid cached copy exists, and then recurses from the relation's foreign-key table. A
 * table's relations come from the supplied map plus field-union relations. A relation whose
 * foreign-key table already appears on the path is logged as a loop and not followed, and the
 * directory tree mirrors the path with one nested folder per relation.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.fieldrelation.BIFieldUnionRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.log.BILogManager;
import com.fr.general.ComparatorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 关联关系索引生成器
 */
public class RelationIndexGenerator implements CubeGenerator, Callable<Object> {
    /**
     * Business packs handed in by the caller; they are stored here but not read by the walk
     * itself.
     */
    protected BIBusiPack[] packs;
    private String dbName;
    private String tableName;
    private String schema;
    private String dbLink;
    private boolean overwrite;
    /**
     * Relations keyed by the table they start from; collectRelations reads it for each table it
     * visits.
     */
    private Map<BITableKey, Set<BITableRelation>> relationMap;

    public RelationIndexGenerator(BIBusiPack[] packs, String dbName, String schema, String tableName, String dbLink,
                                  boolean overwrite, Map<BITableKey, Set<BITableRelation>> map) {
        this.packs = packs;
        this.dbName = dbName;
        this.tableName = tableName;
        this.schema = schema;
        this.dbLink = dbLink;
        this.overwrite = overwrite;
        this.relationMap = map;
    }


    @Override
    public Object call() throws Exception {
        // Any Throwable is printed and swallowed so the executor sees a normal null result, and
        // release always runs.
        try {
            generateCube();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            release();
        }
        return null;
    }

    /**
     * Hook called for each candidate path; by default it delegates to containsTable, which accepts
     * every path, so every reachable chain gets an index unless a subclass narrows this.
     */
    protected boolean containsOneTable(BITableRelation[] relations, ColumnFieldKey key) {
        return containsTable(relations);
    }

    protected boolean containsTable(BITableRelation[] relations) {
        return true;
    }

    @Override
    public void generateCube() {

        // Both trees are rooted at the origin table; the recursion passes nested subdirectories of
        // them downward.
        String tempPath = CubeEngineUtils.getTempTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
        String cubePath = CubeEngineUtils.getCubeTablePath(dbName, schema, tableName, dbLink) + File.separator + "linkedindex";
        File f = new File(tempPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        BITableKey key = new BITableKey(dbName, schema, tableName, dbLink);
        TableIndexProvider loader = getLoader();
        CubeTable table = loader.getTableIndex(key);
        // With no index for the origin table, nothing is walked or written.
        if (table != null) {
            buildLinkedIndexes(key, key, loader, new ArrayList<BITableRelation>(), f, new File(cubePath));
        }
    }

    protected TableIndexProvider getLoader() {
        return GeneratingTableIndexManager.getInstance();
    }

    protected Iterator<BITableRelation> getImportConnectionIterator(BITableKey key) {
        return collectRelations(key.getDbName(), key.getSchema(), key.getTableName(), key.getShowName(), key.getDBLink());
    }

    /**
     * Merges the map's relations for the table with one extra relation per field-union column.
     * Each extra relation runs from the union's id field to column i of the same table, so a union
     * with 3 columns adds 3 relations. A missing map entry just contributes nothing.
     */
    private Iterator<BITableRelation> collectRelations(String dbName, String schema, String tableName, String showName, String dbLink) {
        BITableKey key = new BITableKey(dbName, schema, tableName, dbLink);
        Set<BITableRelation> relations = relationMap.get(key);
        List<BITableRelation> technicals = new ArrayList<BITableRelation>();
        if (relations != null) {
            technicals.addAll(relations);
        }

        // 集成一下字段合并
        BIFieldUnionRelation fur = SingleCubeManager.getInstance().getGeneratringObject().getFieldRelation().getFieldUnionRelation(dbName, schema, tableName, dbLink);
        if (fur != null) {
            int columnLength = fur.getColumnLength();
            for (int i = 0; i < columnLength; i++) {
                technicals.add(new BITableRelation(dbName, schema, tableName, showName, dbLink, fur.getIdFieldName()
                        , dbName, schema, tableName, showName, dbLink, fur.getFieldName(i)));
            }
        }
        return technicals.iterator();
    }

    /**
     * Display name of the field's table, used only to make loop messages readable.
     */
    private String getTranslatedTableName(BITableField biField) {
        return CubeEngineUtils.getTableTranslater2(biField.getDbName(), biField.getSchema(), biField.getTableName())
                .translateTableName(biField.getSchema(), biField.getTableName());
    }

    /**
     * Groups the field names of both ends by table string. A single table yields false; otherwise
     * the result is true as soon as some table has exactly two entries that differ. For
     * A.id->B.aid and B.id->C.bid, table B holds [aid, id], so the result is true. Tables with one
     * entry or more than two entries are ignored, and an empty list yields false.
     */
    private boolean hasConflictingFields(ArrayList<BITableRelation> clone) {
        boolean result = false;
        Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < clone.size(); i++) {
            String tableString1 = clone.get(i).getPrimaryKey().getTableString();
            String fieldString1 = clone.get(i).getPrimaryKey().getFieldName();
            if (map.containsKey(tableString1)) {
                map.get(tableString1).add(fieldString1);
            } else {
                ArrayList<String> fieldList = new ArrayList<String>();
                fieldList.add(fieldString1);
                map.put(tableString1, fieldList);
            }
            String tableString2 = clone.get(i).getForeignKey().getTableString();
            String fieldString2 = clone.get(i).getForeignKey().getFieldName();
            if (map.containsKey(tableString2)) {
                map.get(tableString2).add(fieldString2);
            } else {
                ArrayList<String> fieldList = new ArrayList<String>();
                fieldList.add(fieldString2);
                map.put(tableString2, fieldList);
            }
        }

        if (ComparatorUtils.equals(map.size(), 1)) {
            return result;
        } else {
            Iterator<Map.Entry<String, ArrayList<String>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<String> fields = iterator.next().getValue();
                if (fields.size() != 2) {
                    continue;
                } else if (!ComparatorUtils.equals(fields.get(0), fields.get(1))) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Builds the loop message for relation2, whose foreign-key table is already on the path; the
     * result maps a readable path string to the relation strings.
     */
    public Map<String, ArrayList<String>> generateLinkList(ArrayList<BITableRelation> clone, BITableRelation relation2) {
        Map<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        ArrayList<BITableRelation> linkRelations = new ArrayList<BITableRelation>();
        ArrayList<String> linkList = new ArrayList<String>();

        // The loop starts at relation2's foreign-key table, and the scan looks for where that
        // table first shows up in clone.
        BITableKey loop = relation2.getForeignKey().createKey();
        StringBuffer path = new StringBuffer();
        boolean flag = false;
        for (BITableRelation relation : clone) {
            if (flag) {
                path.append(getTranslatedTableName(relation.getForeignKey()) + "(" + relation.getForeignKey().getTableString()
                        + ")"
                        + "." + relation.getForeignKey().getFieldName() + "->");
                linkList.add(relation.toString());
                linkRelations.add(relation);
            } else {
                // Matching on the foreign key starts the path at that relation's primary key
                // without listing the relation itself, while matching on the primary key lists
                // both ends and the relation.
                if (ComparatorUtils.equals(relation.getForeignKey().createKey(), loop)) {
                    flag = true;
                    path.append(getTranslatedTableName(relation.getPrimaryKey()) + "(" + relation.getPrimaryKey().getTableString()
                            + ")"
                            + "." + relation.getPrimaryKey().getFieldName() + "->");
                } else if (ComparatorUtils.equals(relation.getPrimaryKey().createKey(), loop)) {
                    flag = true;
                    path.append(getTranslatedTableName(relation.getPrimaryKey()) + "(" + relation.getPrimaryKey().getTableString()
                            + ")"
                            + "." + relation.getPrimaryKey().getFieldName() + "->");
                    path.append(getTranslatedTableName(relation.getForeignKey()) + "(" + relation.getForeignKey().getTableString()
                            + ")"
                            + "." + relation.getForeignKey().getFieldName() + "->");
                    linkList.add(relation.toString());
                    linkRelations.add(relation);
                }
            }
        }

        // If the looped table never appears in clone, nothing was collected and the message stays
        // empty.
        if (flag) {
            path.append(getTranslatedTableName(relation2.getForeignKey()) + "(" + relation2.getForeignKey().getTableString() + ")");
            linkList.add(relation2.toString());
            linkRelations.add(relation2);
        }
        // A loop is reported only when hasConflictingFields finds a table joined on two different
        // fields; otherwise the map is empty.
        if (hasConflictingFields(linkRelations)) {
            result.put(path.toString(), linkList);
        }
        return result;
    }

    /**
     * Walks the relations reachable from currentKey recursively and builds the linked indexes of originKey.
     */
    private void buildLinkedIndexes(BITableKey originKey, BITableKey currentKey, TableIndexProvider loader,
                                    ArrayList<BITableRelation> situations, File newFile, File old) {
        // Reads relations from relationMap and field unions, unlike buildSelfLinkedIndexes, which
        // asks SingleCubeManager directly.
        Iterator<BITableRelation> itera = getImportConnectionIterator(currentKey);
        while (itera.hasNext()) {
            BITableRelation relation = itera.next();
            // Each branch gets its own copy of the path so siblings do not see each other's
            // relations.
            ArrayList<BITableRelation> clone = (ArrayList<BITableRelation>) situations.clone();
            BITableKey foreignKey2 = relation.getForeignKey().createKey();
            // A relation whose foreign-key table is already on the path would close a cycle, so it
            // is logged and neither indexed nor followed.
            if (CubeEngineUtils.containsRelationKey(clone, foreignKey2)) {
                BILogManager.getInstance().loop_relation(generateLinkList(clone, relation));
                continue;
            }
            clone.add(relation);
            // The per-relation name is appended to the parent folder, so file3 ends up equal to
            // the nested name that createLinkIndexName(relations) gives for the whole chain.
            String key = LinkIndexGenerator.createLinkIndexName(relation);
            File file3 = new File(newFile, key);
            File cubeFile = new File(old, key);
            BITableRelation[] newSet = clone.toArray(new BITableRelation[clone.size()]);
            ColumnFieldKey columnFieldKey = createColumnFieldKey(newSet);
            // clone always has at least one relation here, so a null key is not expected on this
            // path.
            if (columnFieldKey == null) {
                continue;
            }
            // 检查索引版本
            if (containsOneTable(newSet, columnFieldKey)) {
                // The version covers the whole chain, so a change anywhere along it invalidates
                // the cached copy.
                int version = CubeEngineUtils.getRelationVersion(loader, newSet);
                // When the cached copy is valid nothing is written, but the walk below still
                // descends through it.
                if (!overwrite && cubeFile.exists() && isIndexVersionValid(cubeFile, version)) {
                    // 检查索引版本 和 索引文件版本需要加以对照
                } else {
                    // The index is always built on the origin table's cache, whatever depth the
                    // path has reached.
                    CubeTable cubeTableIndexCache = loader.getTableIndex(originKey);
                    if (!file3.exists()) {
                        file3.mkdirs();
                    }
                    try {
                        cubeTableIndexCache.createIDLinkedIndexMap(columnFieldKey, file3, version, loader);
                    } catch (Throwable e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                        BILogManager.getInstance().error_relation(columnFieldKey, e.getClass().getName() + ":" + e.getMessage());
                    }
                }
            }
            // Self relations are handled separately so that a second self relation is not chained
            // straight after the first.
            if (!relation.isSelfRelation()) {
                buildLinkedIndexes(originKey, foreignKey2, loader, clone, file3, cubeFile);
            } else {
                buildSelfLinkedIndexes(originKey, foreignKey2, loader, clone, file3, cubeFile);
            }
        }
    }

    /**
     * The key is anchored on the first relation's primary key, which is the origin side of the
     * chain, and carries the whole path; an empty array yields null.
     */
    public ColumnFieldKey createColumnFieldKey(BITableRelation[] relations) {
        if (relations.length == 0) {
            return null;
        }
        BITableRelation relation = relations[0];
        return new ColumnFieldKey(relation.getPrimaryKey(), relations);
    }

    private void buildSelfLinkedIndexes(BITableKey originKey, BITableKey currentKey, TableIndexProvider loader,
                                        ArrayList<BITableRelation> situations, File newFile, File old) {
        // Relations here come from the generating object rather than relationMap, so field-union
        // relations are not added at this step.
        Iterator<BITableRelation> itera = SingleCubeManager.getInstance().getGeneratringObject()
                .getImportConnectionIterator(currentKey);
        while (itera.hasNext()) {
            BITableRelation relation = itera.next();
            BITableKey foreignKey2 = relation.getForeignKey().createKey();
            // The cycle check runs on the incoming path before any copy is made, with the same
            // logging as buildLinkedIndexes.
            if (CubeEngineUtils.containsRelationKey(situations, foreignKey2)) {
                BILogManager.getInstance().loop_relation(generateLinkList(situations, relation));
                continue;
            }
            // A self relation directly after another self relation is skipped and not followed.
            if (relation.isSelfRelation()) {
                continue;
            }
            ArrayList<BITableRelation> clone = (ArrayList<BITableRelation>) situations.clone();
            clone.add(relation);
            String key = LinkIndexGenerator.createLinkIndexName(relation);
            File file3 = new File(newFile, key);
            File cubeFile = new File(old, key);
            BITableRelation[] newSet = clone.toArray(new BITableRelation[clone.size()]);
            ColumnFieldKey columnFieldKey = createColumnFieldKey(newSet);
            if (columnFieldKey == null) {
                continue;
            }
            if (containsOneTable(newSet, columnFieldKey)) {
                int version = CubeEngineUtils.getRelationVersion(loader, newSet);
                if (!overwrite && cubeFile.exists() && isIndexVersionValid(cubeFile, version)) {
                    // 检查索引版本 和 索引文件版本需要加以对照
                } else {
                    // The loaded table is cast to CubeTableIndexCache, and failures are logged
                    // only to FRContext, not to BILogManager.
                    CubeTableIndexCache cubeTableIndexCache = (CubeTableIndexCache) loader.getTableIndex(originKey);
                    if (!file3.exists()) {
                        file3.mkdirs();
                    }
                    try {
                        cubeTableIndexCache.createIDLinkedIndexMap(columnFieldKey, file3, version, loader);
                    } catch (Throwable e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                }
            }
            // After this step the walk returns to the normal method, which again allows self
            // relations further along.
            buildLinkedIndexes(originKey, foreignKey2, loader, clone, file3, cubeFile);
        }
    }


    /**
     * Same rule as in LinkedIndexBuilder: fixed file names, first line must parse to 32, then the
     * relation version must match, and any exception counts as invalid.
     */
    private boolean isIndexVersionValid(File file, int version) {
        try {
            File v_f = new File(file, "version_indexindex.row.fcube");
            if (!v_f.exists()) {
                return false;
            }
            List<String> strings = BIBaseUtils.readFileByLines(v_f);
            if (strings.isEmpty() || Integer.parseInt(strings.get(0)) != 32) {
                return false;
            }
            return isRelationVersionValid(file, version);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Valid only when the first line of the relation version file equals the version of the
     * current path.
     */
    private boolean isRelationVersionValid(File file, int version) {
        try {
            File v_f = new File(file, "version_relationindex.row.fcube");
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
     * No resources are held, so nothing is freed; call still invokes it after each run.
     */
    public void release() {
    }

}
