/*
 * Handles "get_relative_tables_for_detail" by parsing table configs into keys and ordering them
 * with TableKeyComparator to pick a starting table. Tables reachable from that start through
 * import and foreign relations are gathered recursively into a shared HashSet, then printed as a
 * JSON array string. Only the first key in comparator order is explored, so other requested tables
 * appear only if they are related to it, and the output order follows HashSet iteration.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 详细分析->获取与所选表相关的所有表
 */
public class TableRelationAction extends BaseDesignAction {


    /**
     * Sorts a table first when a relation path leads from it to the other table but not back; when
     * paths run both ways or neither way, the comparison falls back to names and then hash codes.
     */
    private class TableKeyComparator implements Comparator<BITableKey> {

        @Override
        public int compare(BITableKey o1, BITableKey o2) {
            if (ComparatorUtils.equals(o1, o2)) {
                return 0;
            }
            // Paths are looked up in both directions on every comparison, so each TreeSet
            // insertion repeats these lookups.
            BITableRelation[][] paths = CubeEngineUtils.getRelationPathsBetween(o1, o2);
            BITableRelation[][] reversePaths = CubeEngineUtils.getRelationPathsBetween(o2, o1);
            boolean forward = paths != null && paths.length > 0;
            boolean backward = reversePaths != null && reversePaths.length > 0;
            if (forward && !backward) {
                return -1;
            }
            if (backward && !forward) {
                return 1;
            }
            return compareNames(o1, o2);
        }

        private int compareNames(BITableKey o1, BITableKey o2) {
            // Builds a dotted db.schema.table string in which a null schema prints as "null", for
            // example "db.null.orders".
            String s1 = o1.getDbName() + "." + o1.getSchema() + "." + o1.getTableName();
            String s2 = o2.getDbName() + "." + o2.getSchema() + "." + o2.getTableName();
            int c = s1.compareTo(s2);
            if (c != 0) {
                return c;
            }
            // Hash codes break name ties so that the TreeSet, which treats a result of 0 as a
            // duplicate, keeps distinct keys that share a name; keys with equal hashes still
            // collapse into one.
            int h1 = o1.hashCode();
            int h2 = o2.hashCode();
            return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
        }
    }


    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        String tables = WebUtils.getHTTPRequestParameter(req, "tables");
        JSONArray jsonArray = new JSONArray(tables);
        // The TreeSet detects duplicates with the comparator, not with equals.
        TreeSet<BITableKey> keys = new TreeSet<BITableKey>(new TableKeyComparator());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            BITableConf conf = new BITableConf();
            conf.parseJSON(jo);
            BITableKey key = conf.createKey();
            keys.add(key);
        }
        HashSet<BITableKey> hash = new HashSet<BITableKey>();
        // An empty "tables" array makes next() throw NoSuchElementException.
        BITableKey first = keys.iterator().next();
        // The start table is added up front, so it is output even when it has no relations.
        hash.add(first);
        // Both walks share one set, so a table reached by the import walk is not expanded again by
        // the foreign walk.
        collectImportTables(first, hash);
        collectForeignTables(first, hash);
        JSONArray ja = new JSONArray();
        Iterator<BITableKey> it = hash.iterator();
        while (it.hasNext()) {
            BITableKey key = it.next();
            ja.put(key.createJSON(CubeEngineUtils.getTableTranslater2(key.getDbName(), key.getSchema(), key.getTableName())));
        }
        // The array is sent as plain text through printAsString rather than printAsJSON.
        WebUtils.printAsString(res, ja.toString());
    }

    /**
     * Walks depth-first over the relations in which key is the foreign side, adding each primary
     * table and recursing from it; the set acts as the visited record that stops cycles.
     */
    private void collectForeignTables(BITableKey key,
                                      HashSet<BITableKey> hash) {
        Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetForeignConnectionIterator(key);
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            BITableKey primaryKey = relation.getPrimaryKey().createKey();
            if (hash.contains(primaryKey)) {
                continue;
            }
            hash.add(primaryKey);
            if (ComparatorUtils.equals(key, primaryKey)) {
                continue;
            }
            collectForeignTables(primaryKey, hash);
        }

    }

    /**
     * Mirrors collectForeignTables in the opposite direction, adding each foreign table that
     * imports primaryKey and recursing from it, with the same set acting as the visited record.
     */
    private void collectImportTables(BITableKey primaryKey, HashSet<BITableKey> hash) {
        Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator(primaryKey);
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            BITableKey foreignKey = relation.getForeignKey().createKey();
            if (hash.contains(foreignKey)) {
                continue;
            }
            hash.add(foreignKey);
            if (ComparatorUtils.equals(primaryKey, foreignKey)) {
                continue;
            }
            collectImportTables(foreignKey, hash);
        }

    }

    @Override
    public String getCMD() {
        return "get_relative_tables_for_detail";
    }

}
