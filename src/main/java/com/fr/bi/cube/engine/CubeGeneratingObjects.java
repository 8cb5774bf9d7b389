/*
 * Holds the data a cube generation run shares: the packs and their groups, login user info, field
 * relations, and two relation maps keyed by table. The lookup methods answer, for one table, which
 * relations it takes part in and whether a column is a key. They merge relations stored under the
 * table in primaryKeyMap or foreignKeyMap with relations built on each call from the table's
 * BIFieldUnionRelation. fieldRelation and both maps must be set before any lookup, as
 * CubeManager.createCubeGeneratingObjects does. A table is found by database, schema, table name
 * and link; the show name only labels the built relations.
 */
package com.fr.bi.cube.engine;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BITableFieldRelation;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.fieldrelation.BIAddedColumns;
import com.fr.bi.aconfig.fieldrelation.BIFieldUnionRelation;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableDefine;
import com.fr.bi.data.BITableKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 更新索引过程中需要的对象
 */
public class CubeGeneratingObjects {
    private BIBusiPack[] packs;
    private HashSet<BITableFieldRelation> relationSet;
    private BIAddedColumns fieldRelation;
    private BILoginUserInfo userInfo;
    private Set<BITableRelation> connectionSet;
    /**
     * Relations stored under a table key. The import lookups and isPrimayKey read this map, while
     * foreignKeyMap serves getForeignConnectionIterator and isForeignKey.
     */
    private Map<BITableKey, Set<BITableRelation>> primaryKeyMap;
    private Map<BITableKey, Set<BITableRelation>> foreignKeyMap;
    /**
     * Both setUsedGroupMap and setPackGroup write this same field.
     */
    private Map<String, ArrayList<String>> usedGroupMap;

    public Map<String, ArrayList<String>> getUsedGroupMap() {
        return usedGroupMap;
    }

    public void setUsedGroupMap(Map<String, ArrayList<String>> usedGroupMap) {
        this.usedGroupMap = usedGroupMap;
    }

    public BIBusiPack[] getPacks() {
        return packs;
    }

    public void setPacks(BIBusiPack[] packs) {
        this.packs = packs;
    }

    public void setPackGroup(Map<String, ArrayList<String>> usedGroupMap) {
        this.usedGroupMap = usedGroupMap;
    }

    public HashSet<BITableFieldRelation> getRelationSet() {
        return relationSet;
    }

    public void setRelationSet(HashSet<BITableFieldRelation> relationSet) {
        this.relationSet = relationSet;
    }

    public BIAddedColumns getFieldRelation() {
        return fieldRelation;
    }

    public void setFieldRelation(BIAddedColumns fieldRelation) {
        this.fieldRelation = fieldRelation;
    }

    public BILoginUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(BILoginUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Set<BITableRelation> getConnectionSet() {
        return connectionSet;
    }

    public void setConnectionSet(Set<BITableRelation> connectionSet) {
        this.connectionSet = connectionSet;
    }

    public Map<BITableKey, Set<BITableRelation>> getPrimaryKeyMap() {
        return primaryKeyMap;
    }

    public void setPrimaryKeyMap(Map<BITableKey, Set<BITableRelation>> primaryKeyMap) {
        this.primaryKeyMap = primaryKeyMap;
    }

    public Map<BITableKey, Set<BITableRelation>> getForeignKeyMap() {
        return foreignKeyMap;
    }

    public void setForeignKeyMap(Map<BITableKey, Set<BITableRelation>> foreignKeyMap) {
        this.foreignKeyMap = foreignKeyMap;
    }

    public Iterator<BITableRelation> getImportSelfConnectionIterator(BITableDefine td) {
        return getImportSelfConnectionIterator(td.getDbName(), td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
    }

    /**
     * Keeps only the stored relations whose foreign side also matches this table, that is,
     * relations from the table to itself. It then adds one built relation per union column, each
     * linking the union's id field to that column within the same table, so a union with 3 columns
     * adds 3. The result is a new list, so changes made through the iterator leave the maps
     * untouched.
     */
    public Iterator<BITableRelation> getImportSelfConnectionIterator(String dbName, String schema, String table, String tableName, String dbLink) {
        BITableKey tableKey = new BITableKey(dbName, schema, table, dbLink);
        Set<BITableRelation> relations = primaryKeyMap.get(tableKey);
        List<BITableRelation> resultList = new ArrayList<BITableRelation>();
        if (relations != null) {
            for (BITableRelation relation : relations) {
                if (relation.matchForeignKey(dbName, schema, table, dbLink)) {
                    resultList.add(relation);
                }
            }
        }
        // getFieldUnionRelation gives null for a table with no union, which skips this step.
        BIFieldUnionRelation unionRelation = fieldRelation.getFieldUnionRelation(dbName, schema, table, dbLink);
        if (unionRelation != null) {
            int size = unionRelation.getColumnLength();
            for (int i = 0; i < size; i++) {
                resultList.add(new BITableRelation(dbName, schema, table, tableName, dbLink, unionRelation.getIdFieldName(), dbName, schema, table, tableName, dbLink, unionRelation.getFieldName(i)));
            }
        }
        return resultList.iterator();
    }

    public Iterator<BITableRelation> getImportConnectionIterator(BITableDefine td) {
        return getImportConnectionIterator(td.getDbName(), td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
    }

    /**
     * Unlike the self variant, every relation stored under this table is kept, followed by the
     * same built union relations. With no stored relations and no union, the iterator is empty.
     */
    public Iterator<BITableRelation> getImportConnectionIterator(String dbName, String schema, String table, String tableName, String dbLink) {
        BITableKey tableKey = new BITableKey(dbName, schema, table, dbLink);
        Set<BITableRelation> relations = primaryKeyMap.get(tableKey);
        List<BITableRelation> resultList = new ArrayList<BITableRelation>();
        if (relations != null) {
            resultList.addAll(relations);
        }
        BIFieldUnionRelation unionRelation = fieldRelation.getFieldUnionRelation(dbName, schema, table, dbLink);
        if (unionRelation != null) {
            int size = unionRelation.getColumnLength();
            for (int i = 0; i < size; i++) {
                resultList.add(new BITableRelation(dbName, schema, table, tableName, dbLink, unionRelation.getIdFieldName(), dbName, schema, table, tableName, dbLink, unionRelation.getFieldName(i)));
            }
        }
        return resultList.iterator();
    }

    /**
     * Both column overloads forward the column's coordinates and field name to the string forms.
     */
    public boolean isPrimayKey(BIDataColumn column) {
        return isPrimayKey(column.getDbName(), column.getSchema(), column.getTableName(), column.getShowName(), column.getDBLink(), column.getFieldName());
    }

    public boolean isForeignKey(BIDataColumn column) {
        return isForeignKey(column.getDbName(), column.getSchema(), column.getTableName(), column.getShowName(), column.getDBLink(), column.getFieldName());
    }

    /**
     * Stored relations are checked first, and the first match returns true. Otherwise one union
     * relation is rebuilt per union column and each is tested against the column. A table with no
     * stored relations and no union always gives false.
     */
    public boolean isPrimayKey(String dbName, String schema, String table, String tableName, String dbLink, String column) {
        BITableKey tableKey = new BITableKey(dbName, schema, table, dbLink);
        Set<BITableRelation> relations = primaryKeyMap.get(tableKey);
        if (relations != null) {
            for (BITableRelation relation : relations) {
                if (relation.matchPrimaryKey(dbName, schema, table, dbLink, column)) {
                    return true;
                }
            }
        }
        BIFieldUnionRelation unionRelation = fieldRelation.getFieldUnionRelation(dbName, schema, table, dbLink);
        if (unionRelation != null) {
            int size = unionRelation.getColumnLength();
            for (int i = 0; i < size; i++) {
                BITableRelation relation = new BITableRelation(dbName, schema, table, tableName, dbLink, unionRelation.getIdFieldName(), dbName, schema, table, tableName, dbLink, unionRelation.getFieldName(i));
                if (relation.matchPrimaryKey(dbName, schema, table, dbLink, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors isPrimayKey, but searches foreignKeyMap and tests the foreign side of each relation,
     * including the built union relations.
     */
    public boolean isForeignKey(String dbName, String schema, String table, String tableName, String dbLink, String column) {
        BITableKey tableKey = new BITableKey(dbName, schema, table, dbLink);
        Set<BITableRelation> relations = foreignKeyMap.get(tableKey);
        if (relations != null) {
            for (BITableRelation relation : relations) {
                if (relation.matchForeignKey(dbName, schema, table, dbLink, column)) {
                    return true;
                }
            }
        }
        BIFieldUnionRelation unionRelation = fieldRelation.getFieldUnionRelation(dbName, schema, table, dbLink);
        if (unionRelation != null) {
            int size = unionRelation.getColumnLength();
            for (int i = 0; i < size; i++) {
                BITableRelation relation = new BITableRelation(dbName, schema, table, tableName, dbLink, unionRelation.getIdFieldName(), dbName, schema, table, tableName, dbLink, unionRelation.getFieldName(i));
                if (relation.matchForeignKey(dbName, schema, table, dbLink, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Iterator<BITableRelation> getForeignConnectionIterator(BITableDefine td) {
        return getForeignConnectionIterator(td.getDbName(), td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
    }

    /**
     * Lists every relation stored under this table in foreignKeyMap, then the built union
     * relations, in a new list.
     */
    public Iterator<BITableRelation> getForeignConnectionIterator(String dbName, String schema, String table, String tableName, String dbLink) {
        BITableKey tableKey = new BITableKey(dbName, schema, table, dbLink);
        Set<BITableRelation> relations = foreignKeyMap.get(tableKey);
        List<BITableRelation> resultList = new ArrayList<BITableRelation>();
        if (relations != null) {
            resultList.addAll(relations);
        }
        BIFieldUnionRelation unionRelation = fieldRelation.getFieldUnionRelation(dbName, schema, table, dbLink);
        if (unionRelation != null) {
            int size = unionRelation.getColumnLength();
            for (int i = 0; i < size; i++) {
                resultList.add(new BITableRelation(dbName, schema, table, tableName, dbLink, unionRelation.getIdFieldName(), dbName, schema, table, tableName, dbLink, unionRelation.getFieldName(i)));
            }
        }
        return resultList.iterator();
    }
}
