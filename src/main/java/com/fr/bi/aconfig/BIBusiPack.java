/*
 * Models one business package: a name, a map from connection name to the business tables under
 * that connection, a list of groups, and two role-access lists. Only one role-access list is in
 * use at a time, chosen by checking on each call whether FSConfig's control is the HSQLDB DAO or
 * the TableData DAO; the other list is left as it is. Table arrays in the map are replaced by new
 * arrays on every add or remove, never edited in place. The JSON views walk the map and let each
 * table serialize itself, and keyword search queues FieldSearch tasks that run together once all
 * tables have been scanned. writeXML and readXML store the map, the groups and the active role
 * list as Connection, Group and RA child tags under the BIBusiPack root.
 */
package com.fr.bi.aconfig;

import com.fr.bi.aconfig.etloprator.BIETLOprator;
import com.fr.bi.aconfig.etloprator.BITableColumnRowTransOprator;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.store.BIETLTableKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.ETLTable;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.fs.FSConfig;
import com.fr.fs.control.CompanyRoleControl;
import com.fr.fs.control.CustomRoleControl;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.dao.hsqldb.HSQLDBDAOControl;
import com.fr.fs.control.dao.tabledata.TableDataDAOControl;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.pinyin.PinyinHelper;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 一个业务包，由连接和表组成。一个连接下有0个或者多个 表
 * <p/>
 * 同时记录每个pack对应的那些角色可以访问
 */
public class BIBusiPack implements XMLable {
    private static final long serialVersionUID = 4767386002109797525L;
    /**
     * Root tag opened by writeXML; the same text names the tag this pack is read back from.
     */
    public static final String XML_TAG = "BIBusiPack";
    //包的名字
    private String name = "";

    //连接名对应该连接下的业务表
    private Map<String, BIAbstractBusiTable[]> connAndTablesMap = new HashMap<String, BIAbstractBusiTable[]>();

    //HSQLDB 用户控制下的权限列表
    private BIRoleAccessability[] authority_db = new BIRoleAccessability[0];

    //TableData 用户控制下的权限列表
    private BIRoleAccessability[] authority_tb = new BIRoleAccessability[0];

    //包的组信息
    private BIBusiPackGroup[] group_name = new BIBusiPackGroup[0];

    /**
     * Filled from the name on the first getPYName call and reused afterwards; setName drops it.
     * Transient, so it is not serialized.
     */
    private transient String pyHeadName;    //首字母

    /**
     * Clearing the cached pinyin makes the next getPYName call recompute it from the new name
     * instead of returning the old name's initials.
     */
    public void setName(String name) {
        this.name = name;
        this.pyHeadName = null;
    }

    /**
     * Returns the array held in the map itself, or null when the connection has no tables in this
     * pack; changing its elements changes the pack.
     */
    public BIAbstractBusiTable[] getBusiTablesByConnectionName(String dbName) {
        return connAndTablesMap.get(dbName);
    }

    /**
     * The short pinyin is computed once and reused, so several calls between two setName calls
     * cost one PinyinHelper conversion.
     */
    public String getPYName() {
        if (pyHeadName == null) {
            pyHeadName = PinyinHelper.getShortPinyin(getName());
        }
        return pyHeadName;
    }

    public String getName() {
        return name;
    }

    //通过connection_Name、schema和md5table查到唯一的业务表
    public BIAbstractBusiTable getTableByConnectionNameAndTableName(String dbName, String schema, String md5TableName) {
        // A connection missing from the map is treated as having no tables, so the loop runs zero
        // times and the method returns null.
        BIAbstractBusiTable[] tables = connAndTablesMap.get(dbName);
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        // Linear scan in which the first match wins. For example, schema "dbo" matches a table
        // whose schema is "DBO", and a schema argument of the text "null" matches a table whose
        // schema is a real null.
        for (int i = 0; i < tables.length; i++) {
            //忽略大小写比较，schema为"null"时匹配空schema
            if (BIBaseUtils.stringEqualsIgnoreCase(tables[i].getMd5TableName(), md5TableName)
                    && (BIBaseUtils.stringEqualsIgnoreCase(tables[i].getSchema(), schema)
                    || (BIBaseUtils.stringEqualsIgnoreCase("null", schema) && tables[i].getSchema() == null))) {
                return tables[i];
            }
        }
        return null;
    }

    /**
     * The iterator runs over the live entries, so removing through it removes connections from
     * this pack.
     */
    public Iterator<Entry<String, BIAbstractBusiTable[]>> getConnectionIterator() {
        return connAndTablesMap.entrySet().iterator();
    }

    //根据传过来的JSON数组生成当前用户控制方式下的权限
    public void saveAuthorityByJson(String jo) throws JSONException {
        // Replaces the whole active list with one entry per JSON object; three objects give a new
        // array of length three. When the control is of neither type, the array is parsed but
        // nothing is stored.
        JSONArray ja = new JSONArray(jo);
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            authority_db = new BIRoleAccessability[ja.length()];
            for (int j = 0; j < authority_db.length; j++) {
                authority_db[j] = new BIRoleAccessability();
                authority_db[j].parseJson(ja.getJSONObject(j));
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            authority_tb = new BIRoleAccessability[ja.length()];
            for (int j = 0; j < authority_tb.length; j++) {
                authority_tb[j] = new BIRoleAccessability();
                authority_tb[j].parseJson(ja.getJSONObject(j));
            }
        }
    }

    /**
     * 获取json{package_name:"", authority:[...]}
     */
    public JSONObject asJsonWithAuthority() throws JSONException {
        // The authority array is always present in the result; it stays empty when the control is
        // neither HSQLDB DAO nor TableData DAO.
        JSONObject jo = new JSONObject();
        jo.put("package_name", name);
        JSONArray ja = new JSONArray();
        jo.put("authority", ja);
        //判断是什么权限
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            // ArrayUtils.getLength is used for the length here, while containsPrivilege reads
            // .length directly.
            int len = ArrayUtils.getLength(authority_db);
            for (int j = 0; j < len; j++) {
                ja.put(authority_db[j].asJson());
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            int len = ArrayUtils.getLength(authority_tb);
            for (int j = 0; j < len; j++) {
                ja.put(authority_tb[j].asJson());
            }
        }
        return jo;
    }

    /**
     * table_count is the sum of table counts over every connection, and group is the group array
     * put in as it is.
     */
    public JSONObject asJsonWithTableCount() throws JSONException {
        String pyName = getPYName();
        return new JSONObject().put("package_name", name).put("group", group_name).put("table_count", getCountOfTables()).put("py", pyName);
    }

    /**
     * Table summaries from every connection are flattened into one array and then sorted by
     * table_name, ignoring case. If sorting throws, the trace is printed and the unsorted array is
     * returned.
     */
    public JSONObject asJsonWithTableNames() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("package_name", name);
        jo.put("group", group_name);
        JSONArray ja = new JSONArray();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                ja.put(tables[i].asJsonWithTableSummaryInfor(name, dbName));
            }
        }
        try {
            ja = sortArray(ja, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        jo.put("tables", ja);
        return jo;
    }

    /**
     * Same flattening as asJsonWithTableNames but without the group entry, and sorted by display
     * pinyin (sortArray type 1) instead of by table name.
     */
    public JSONObject asJsonWithTablesNamesDezi() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("package_name", name);

        JSONArray ja = new JSONArray();

        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                ja.put(tables[i].asJsonWithTableSummaryInfor(name, dbName));
            }
        }
        try {
            ja = sortArray(ja, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        jo.put("tables", ja);
        return jo;
    }

    /**
     * Copies the objects into a list, sorts it and returns a new array; the input array keeps its
     * order. Type 0 sorts by table name, and any other value sorts by pinyin.
     */
    public JSONArray sortArray(JSONArray array, int type) throws Exception {
        JSONArray rtArray = new JSONArray();
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        Comparator tableCP = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                JSONObject jsonO1 = (JSONObject) arg1;
                JSONObject jsonO2 = (JSONObject) arg2;
                try {
                    // A missing table_name prints the exception and returns 0, so that pair is
                    // treated as equal and keeps its relative order under the stable
                    // Collections.sort.
                    return jsonO1.getString("table_name").toLowerCase().compareTo(jsonO2.getString("table_name").toLowerCase());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return 0;
            }
        };

        Comparator pinyinCP = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                JSONObject jsonO1 = (JSONObject) arg1;
                JSONObject jsonO2 = (JSONObject) arg2;
                // The sort key is py when table_name_text is non-empty and table_name otherwise,
                // both lowercased. A missing key falls back to table_name, and if that is missing
                // too the key stays "". Example: {table_name_text:"销售", py:"XS", table_name:"t1"}
                // gives "xs", and {table_name_text:"", table_name:"Orders"} gives "orders".
                String pinyin1 = "";
                String pinyin2 = "";
                try {
                    if (!"".equals(jsonO1.getString("table_name_text"))) {
                        pinyin1 = jsonO1.getString("py").toLowerCase();
                    } else {
                        pinyin1 = jsonO1.getString("table_name").toLowerCase();
                    }
                } catch (JSONException e) {
                    try {
                        pinyin1 = jsonO1.getString("table_name").toLowerCase();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    if (!"".equals(jsonO2.getString("table_name_text"))) {
                        pinyin2 = jsonO2.getString("py").toLowerCase();
                    } else {
                        pinyin2 = jsonO2.getString("table_name").toLowerCase();
                    }
                } catch (JSONException e) {
                    try {
                        pinyin2 = jsonO2.getString("table_name").toLowerCase();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return pinyin1.compareTo(pinyin2);
            }
        };
        // Only 0 selects the table-name comparator; every other type value uses the pinyin
        // comparator.
        if (type == 0) {
            Collections.sort(list, tableCP);
        } else {
            Collections.sort(list, pinyinCP);
        }
        for (int i = 0; i < list.size(); i++) {
            rtArray.put(list.get(i));
        }
        return rtArray;
    }

    /**
     * Unlike the table-name views this result is not sorted, so its order follows the HashMap's
     * iteration over connections.
     */
    public JSONObject asJsonWithTableRelations() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("package_name", name);
        JSONArray ja = new JSONArray();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                ja.put(tables[i].asJsonWithTableRelations(name, dbName));
            }
        }
        jo.put("tables", ja);
        return jo;
    }

    public void removeTableByTableName(String dbName, String tableName,
                                       String schema) {

        // A connection missing from the map means there is nothing to remove, and the map is left
        // untouched.
        BIAbstractBusiTable[] tables = connAndTablesMap.get(dbName);
        if (tables == null) {
            return;
        }

        List<BIAbstractBusiTable> list = new ArrayList<BIAbstractBusiTable>();
        for (int i = 0; i < tables.length; i++) {
            BIAbstractBusiTable table = tables[i];
            // A table is kept unless both its md5 name and its schema match. The stored schema is
            // passed through schemaNullCheck before comparing, and the schema argument is compared
            // as given. Every matching table is dropped, duplicates included.
            if (!ComparatorUtils.equals(table.getMd5TableName(), tableName)
                    || !ComparatorUtils.equals(BIAbstractTableDefine.schemaNullCheck(table.getSchema()), schema)) {
                list.add(tables[i]);
            }
        }

        // When the last table goes, the connection key is removed too, so
        // getBusiTablesByConnectionName then returns null rather than an empty array.
        if (!list.isEmpty()) {
            connAndTablesMap.put(dbName, list.toArray(new BIAbstractBusiTable[list.size()]));
        } else {
            connAndTablesMap.remove(dbName);
        }

    }

    /**
     * 根据表的key新增一张业务表，不生成cube
     *
     * @param biTableKey 表的key
     */
    public void insertATableWithoutGenerateCube(BITableKey biTableKey) {
        // Appends a table built from the key's connection, schema, name and DB link. No existing
        // entry is looked up, so adding the same key twice gives two entries.
        String dbName = biTableKey.getDbName();
        BIAbstractBusiTable[] tables = connAndTablesMap.get(dbName);
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        //有可能这张表已经存在了。

        BIAbstractBusiTable[] newTables = new BIAbstractBusiTable[tables.length + 1];
        // The grown copy is put in place of the old array, so anyone still holding the old array
        // does not see the new table.
        System.arraycopy(tables, 0, newTables, 0, tables.length);
        newTables[newTables.length - 1] = BIAbstractBusiTable.createByConnectionNameAndTableName(dbName, biTableKey.getSchema(), biTableKey.getTableName(), biTableKey.getDBLink());
        connAndTablesMap.put(dbName, newTables);
    }

    /**
     * Same append as the public overload, but for a table that is already built; it is filed under
     * the table's own connection name.
     */
    private void insertATableWithoutGenerateCube(BIAbstractBusiTable target) {
        String dbName = target.getConnectionName();
        BIAbstractBusiTable[] tables = connAndTablesMap.get(dbName);
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        //有可能这张表已经存在了。

        BIAbstractBusiTable[] newTables = new BIAbstractBusiTable[tables.length + 1];
        System.arraycopy(tables, 0, newTables, 0, tables.length);
        newTables[newTables.length - 1] = target;
        connAndTablesMap.put(dbName, newTables);
    }

    /**
     * 根据JSON数组更新包内的业务表，不生成cube
     */
    public void updateTablesByJSONArrayWithoutGenerateCube(JSONArray jsonArray) throws JSONException {
        //从数组中读取包
        int len = jsonArray.length();
        // Each element is handled in one of two modes: with package_name it appends tables copied
        // from that package, and without it it replaces one connection's whole table list.
        for (int i = 0; i < len; i++) {
            JSONObject joPackage = jsonArray.getJSONObject(i);
            JSONArray jaTables = joPackage.getJSONArray("tables");
            String dbName = null;
            //带包名时，从对应包中查找最终表并加入
            if (joPackage.has("package_name")) {
                String packName = joPackage.getString("package_name");
                // Each listed table is resolved through findFinalTable in the named package and
                // rebuilt as an ID table from its JSON. Tables not found are skipped, and an
                // exception while rebuilding skips only that table. The connection's existing
                // tables are kept.
                for (int j = 0; j < jaTables.length(); j++) {
                    JSONObject joTable = jaTables.getJSONObject(j);
                    String tableName = joTable.getString("md5_table_name");
                    String connectionName = joTable.getString("connection_name");
                    String schema = joTable.has("schema_name") ? joTable.getString("schema_name") : null;
                    String dblink = joTable.has("dbLink") ? joTable.getString("dbLink") : null;
                    BIAbstractBusiTable table = CubeEngineUtils.findFinalTable(packName, new BITableKey(connectionName, schema, tableName, dblink));
                    if (table != null) {
                        try {
                            insertATableWithoutGenerateCube(BIAbstractBusiTable.createIDTableByJSONObject(table.createJSON(), connectionName, true, true));
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // The connection name comes from the element itself or, when absent, from the
                // first table in its list.
                if (joPackage.has("connection_name")) {
                    dbName = joPackage.getString("connection_name");
                } else {
                    JSONObject joTable = jaTables.getJSONObject(0);
                    dbName = joTable.getString("connection_name");
                }
                // An empty table list removes the connection from this pack entirely.
                if (jaTables.length() == 0) {
                    connAndTablesMap.remove(dbName);
                } else {

                    BIAbstractBusiTable[] tables = connAndTablesMap.get(dbName);
                    if (tables == null) {
                        tables = new BIAbstractBusiTable[0];
                    }
                    // The new array is built only from the JSON, so tables the connection had
                    // before are dropped. These tables are created with flags false,true, while
                    // the package branch uses true,true.
                    List<BIAbstractBusiTable> list = new ArrayList<BIAbstractBusiTable>();
                    int count = jaTables.length();
                    for (int j = 0; j < count; j++) {
                        list.add(BIAbstractBusiTable.createIDTableByJSONObject(jaTables.getJSONObject(j), dbName, false, true));
                    }
                    connAndTablesMap.put(dbName, list.toArray(new BIAbstractBusiTable[list.size()]));
                }
            }
        }
    }

    /**
     * Appends one table built from the "table" object under "connection_name". relationOnly is
     * passed through as createIDTableByJSONObject's third argument, and the created table is
     * returned to the caller.
     */
    public BIAbstractBusiTable addTableByJSONArrayWithoutGenerateCube(JSONObject jsonTable, boolean relationOnly) throws JSONException {
        String connectionName = jsonTable.getString("connection_name");
        JSONObject joTable = jsonTable.getJSONObject("table");

        BIAbstractBusiTable[] tables = connAndTablesMap.get(connectionName);
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        List<BIAbstractBusiTable> list = new ArrayList<BIAbstractBusiTable>();
        int count = tables.length;
        for (int i = 0; i < count; i++) {
            list.add(tables[i]);
        }
        BIAbstractBusiTable target = BIAbstractBusiTable.createIDTableByJSONObject(joTable, connectionName, relationOnly, true);
        list.add(target);

        connAndTablesMap.put(connectionName, list.toArray(new BIAbstractBusiTable[list.size()]));
        return target;
    }

    /**
     * 新增表
     *
     * @param table 表
     */
    public void addTableWithoutGenerateCube(BIAbstractBusiTable table) {
        // Appends the given table under its own connection name, keeping the earlier tables in
        // order; no duplicate check is made.
        BIAbstractBusiTable[] tables = connAndTablesMap.get(table.getConnectionName());
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        List<BIAbstractBusiTable> list = new ArrayList<BIAbstractBusiTable>();
        int count = tables.length;
        for (int i = 0; i < count; i++) {
            list.add(tables[i]);
        }
        list.add(table);
        connAndTablesMap.put(table.getConnectionName(), list.toArray(new BIAbstractBusiTable[list.size()]));
    }

    /**
     * Delegates without any further step, so it behaves exactly like
     * updateTablesByJSONArrayWithoutGenerateCube.
     */
    public void updateTablesByJSONArray(JSONArray jsonArray) throws JSONException {
        updateTablesByJSONArrayWithoutGenerateCube(jsonArray);
    }

    /**
     * Runs nothing itself: it builds a translator for the table and queues a FieldSearch, which
     * writes into the shared result_public and result_private arrays only when the queued tasks
     * are invoked.
     */
    private void invokeFieldThreadList(List fieldThreadList, JSONArray result_public, JSONArray result_private, String packName,
                                       String dbName, BIAbstractBusiTable table, String keyword, boolean isMainTable) {
        BITableTranslater trans = CubeEngineUtils.getTableTranslater2(dbName, table.getSchema(), table.getName());
        FieldSearch fs = new FieldSearch(trans, result_public, result_private, table, keyword, packName, dbName, isMainTable);
        fieldThreadList.add(fs);
    }

    /**
     * Copies into fields_result every entry from the three arrays, in that order, whose uppercased
     * py or field_name equals the keyword exactly. The keyword is not uppercased here, so for
     * example keyword "XS" matches py "xs" but keyword "xs" does not.
     */
    private void appendMatchedFields(String keyword, List fields_result, JSONArray director_result, JSONArray direct_private_result, JSONArray parents_result) throws JSONException {
        int dl = director_result.length();
        for (int i = 0; i < dl; i++) {
            JSONObject jo = director_result.getJSONObject(i);
            String py = jo.getString("py");
            String tableName = jo.getString("field_name");
            if (ComparatorUtils.equals(py.toUpperCase(), keyword)
                    || ComparatorUtils.equals(tableName.toUpperCase(), keyword)) {
                fields_result.add(jo);
            }
        }
        dl = direct_private_result.length();
        for (int i = 0; i < dl; i++) {
            JSONObject jo = direct_private_result.getJSONObject(i);
            String py = jo.getString("py");
            String tableName = jo.getString("field_name");
            if (ComparatorUtils.equals(py.toUpperCase(), keyword)
                    || ComparatorUtils.equals(tableName.toUpperCase(), keyword)) {
                fields_result.add(jo);
            }
        }
        dl = parents_result.length();
        for (int i = 0; i < dl; i++) {
            JSONObject jo = parents_result.getJSONObject(i);
            String py = jo.getString("py");
            String tableName = jo.getString("field_name");
            if (ComparatorUtils.equals(py.toUpperCase(), keyword)
                    || ComparatorUtils.equals(tableName.toUpperCase(), keyword)) {
                fields_result.add(jo);
            }

        }
    }

    /**
     * 在与当前表关联的表中查找匹配关键字的表，并加入字段查找任务
     *
     * @param dbName        连接名
     * @param table         当前表
     * @param keyword       关键字
     * @param matchedTables 已匹配的表
     */
    private void search4MatchedFieldName4View(
            BIDesignSessionIDInfo sessionIDInfo, List threadList, String dbName, BIAbstractBusiTable table, List result_local, List result_tmp, JSONArray result_public, JSONArray result_private, String keyword, Set matchedTables, Set processedTables) throws JSONException {

        // The foreign fields reachable from this table are gathered into parents, and each one is
        // looked up in whichever package holds it.
        BITableKey tk = new BITableKey(dbName, table.getSchema(), table.getMd5TableName(), table.getName(), table.getDBLink());
        Set<BIAbstractFieldDefine> parents = new HashSet<BIAbstractFieldDefine>();
        CubeEngineUtils.collectForeignFields(parents, tk);
        for (BIAbstractFieldDefine parent : parents) {
            // The first package name containing the parent that getAnalysisUsePackByName returns
            // for this session is used; if no such pack is found, the parent is skipped.
            Iterator ite = CubeManager.getCubeManager().getPackageNameIterator(parent.createKey());
            BIBusiPack pack = null;
            while (ite.hasNext()) {
                String packName = (String) ite.next();

                pack = BIBusiPackManager.getInstance().getAnalysisUsePackByName(sessionIDInfo, packName);
                if (pack != null) {

                    break;
                }
            }
            if (pack != null) {
                // A parent whose table is not found in that pack is skipped, and no field search
                // is queued for it.
                BIAbstractBusiTable v = pack.getTableByConnectionNameAndTableName(parent.getDbName(), parent.getSchema(), parent.getTableName());
                if (v == null) {
                    continue;
                }
                // The match is a substring test on the uppercased view name or pinyin against the
                // keyword as given. matchedTables keeps a table from being reported twice, and
                // only an exact match is also added to result_tmp, with isMainTable set to true.
                if (v.getName4View(parent.getDbName()).toUpperCase().indexOf(keyword) >= 0 ||
                        v.getPYName(parent.getDbName()).toUpperCase().indexOf(keyword) >= 0) {
                    if (!matchedTables.contains(v)) {
                        matchedTables.add(v);
                        // This summary is built with an empty package name, while the exact-match
                        // entry below uses this pack's name.
                        result_local.add(v.asJsonWithTableSummaryInfor("", parent.getDbName()));
                        //将结果的主副表区分出来

                        if (ComparatorUtils.equals(v.getName4View(parent.getDbName()).toUpperCase(), keyword) || ComparatorUtils.equals(v.getPYName(parent.getDbName()).toUpperCase(), keyword)) {
                            result_tmp.add(v.asJsonWithTableSummaryInfor(name, parent.getDbName()).put("isMainTable", true));
                        }

                    }

                }
                // Whether or not the name matched, each related table is queued once for a field
                // search with isMainTable true, tagged with this pack's name rather than the pack
                // it was found in.
                if (processedTables.contains(v)) {
                    continue;
                } else {
                    processedTables.add(v);
                    invokeFieldThreadList(threadList, result_public, result_private, name,
                            parent.getDbName(), v, keyword, true);
                }

            }
        }
    }

    /**
     * 按关键字查找匹配的表名和字段名
     *
     * @param connectionFilter 数据库连接名过滤
     * @throws JSONException
     */
    public void search4MatchedTableName4ViewAndFieldName4View(
            BIDesignSessionIDInfo sessionIDInfo, String keyword, String tableName, String connectionFilter, List result_local,
            List result_tmp, List fields_result, JSONArray direct_result, JSONArray parents_result) throws JSONException {

        // Each connection is walked in two passes: the first matches and queues this pack's own
        // tables, and the second follows their foreign fields into related tables. Both passes
        // share matchedTables and processedTables, so a table reached twice is handled once.
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        Set matchedTables = new HashSet();
        Set processedTables = new HashSet();
        List callList = new ArrayList();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            // A blank filter means every connection is searched; otherwise only the connection
            // with exactly that name is.
            if (StringUtils.isNotBlank(connectionFilter) && !ComparatorUtils.equals(dbName, connectionFilter)) {
                continue;
            }

            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                // With a table name given, only that table is considered and its name is not
                // recorded as a match, though its fields are still searched. Without one, a table
                // matches when its view name or pinyin contains the keyword.
                if (StringUtils.isNotBlank(tableName)) {
                    if (!ComparatorUtils.equals(tables[i].getName(), tableName)) {
                        continue;
                    }
                } else if (tables[i].getName4View(dbName).toUpperCase().indexOf(keyword) >= 0 ||
                        tables[i].getPYName(dbName).toUpperCase().indexOf(keyword) >= 0) {
                    if (!matchedTables.contains(tables[i])) {
                        matchedTables.add(tables[i]);
                        result_local.add(tables[i].asJsonWithTableSummaryInfor(name, dbName));

                        //将结果的主副表区分出来

                        if (ComparatorUtils.equals(tables[i].getName4View(dbName).toUpperCase(), keyword) || ComparatorUtils.equals(tables[i].getPYName(dbName).toUpperCase(), keyword)) {
                            // An exact name or pinyin match also goes into fields_result, marked
                            // with isMainTable false to tell it apart from related tables.
                            fields_result.add(tables[i].asJsonWithTableSummaryInfor(name, dbName).put("isMainTable", false));
                        }

                    }
                }
                // Each table is queued for a field search at most once; its field matches go to
                // direct_result and parents_result.
                if (processedTables.contains(tables[i])) {
                    continue;
                } else {
                    processedTables.add(tables[i]);
                    invokeFieldThreadList(callList, direct_result, parents_result, name,
                            dbName, tables[i], keyword, false);
                }
            }


            //查找关联表所在的包
            for (int i = 0; i < tables.length; i++) {
                // The second pass applies the same table-name filter as the first, so only the
                // named table's relations are followed.
                if (StringUtils.isNotBlank(tableName) && !ComparatorUtils.equals(tables[i].getName(), tableName)) {
                    continue;
                }
                // The arguments line up so that result_tmp is received as the callee's
                // result_local and fields_result as its result_tmp.
                this.search4MatchedFieldName4View(sessionIDInfo, callList, dbName, tables[i], result_tmp, fields_result, direct_result, parents_result, keyword, matchedTables, processedTables);
            }
        }
        // The field searches queued in callList are handed over only here, after every table and
        // relation has been scanned.
        try {
            // An interrupt is reported on stdout and the interrupt status is kept; the method still returns normally.
            CubeEngineUtils.invokeAllCubeTasks(callList);
        } catch (InterruptedException e) {
            System.out.println("error");
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Both role lists are compared, whichever control is active; the first one that differs gives
     * false.
     */
    public boolean authorEquals(BIBusiPack pack) {
        if (!ComparatorUtils.equals(authority_db, pack.authority_db)) {
            return false;
        }
        if (!ComparatorUtils.equals(authority_tb, pack.authority_tb)) {
            return false;
        }
        return true;
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Writes each connection as a Connection tag holding its tables, then each group in a
        // Group tag, then RA tags for the active role list only, so the inactive list is not
        // written out.
        writer.startTAG(XML_TAG).attr("name", name);
        Iterator ite = connAndTablesMap.entrySet().iterator();
        while (ite.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = (Entry<String, BIAbstractBusiTable[]>) ite.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            writer.startTAG("Connection").attr("name", dbName);
            for (int i = 0; i < tables.length; i++) {
                tables[i].writeXML(writer);
            }
            writer.end();
        }
        // ArrayUtils.getLength is used for the length, so group_name is read without indexing it
        // directly.
        int len = ArrayUtils.getLength(group_name);
        for (int i = 0; i < len; i++) {
            writer.startTAG("Group");
            group_name[i].writeXML(writer);
            writer.end();
        }

        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            len = ArrayUtils.getLength(authority_db);
            for (int i = 0; i < len; i++) {
                writer.startTAG("RA");
                authority_db[i].writeXML(writer);
                writer.end();
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            len = ArrayUtils.getLength(authority_tb);
            for (int i = 0; i < len; i++) {
                writer.startTAG("RA");
                authority_tb[i].writeXML(writer);
                writer.end();
            }
        }
        writer.end();

    }

    @Override
    public void readXML(XMLableReader reader) {
        // The attribute call comes before the child nodes, so clearing the map and the active role
        // list here lets the Connection and RA children refill them. The inactive list keeps its
        // current contents.
        if (reader.isAttr()) {
            connAndTablesMap.clear();
            //判断是什么权限
            if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
                authority_db = new BIRoleAccessability[0];
            } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
                authority_tb = new BIRoleAccessability[0];
            }
            name = reader.getAttrAsString("name", "");
        } else if (reader.isChildNode()) {
            // Each Connection child reads its tables through a nested reader by tag name; tags
            // other than the three handled are ignored.
            if (reader.getTagName().equals("Connection")) {
                final String dbName = reader.getAttrAsString("name", "");
                final List tableList = new ArrayList();
                reader.readXMLObject(new XMLReadable() {
                    @Override
                    public void readXML(XMLableReader reader) {
                        if (reader.isChildNode()) {
                            if (reader.getTagName().equals("BIDBBusiTable")) {
                                BIDBBusiTable td = new BIDBBusiTable();
                                reader.readXMLObject(td);
                                tableList.add(td);

                            } else if (reader.getTagName().equals("BIIDBusiTable")) {
                                BIIDBusiTable td = new BIIDBusiTable();
                                reader.readXMLObject(td);
                                tableList.add(td);
                            } else if (reader.getTagName().equals("BIBusiTable")) {
                                // A BIBusiTable under the ETL connection name is rebuilt from the
                                // data source manager's ETL table. One column-row transform
                                // operator is parsed from that table's JSON, the target table
                                // becomes the single output, and the result is wrapped in an ID
                                // table with the table name as its id and registered through
                                // addMD5Table.
                                String connectionName = reader.getAttrAsString("connection_name", "");
                                /**
                                 * etl表，增加一种特殊的处理
                                 */
                                if (ComparatorUtils.equals(connectionName, "__FR_BI_ETL__")) {
                                    String tn = reader.getAttrAsString("table_name", "");
                                    ETLTable table = BIDataSourceManager.getInstance().getETLTable(tn);
                                    List<BIETLOprator> opers = new ArrayList<BIETLOprator>();
                                    BIETLOprator oper = new BITableColumnRowTransOprator();
                                    try {
                                        // A parse failure is printed, and the operator is still
                                        // added to the ETL table.
                                        oper.parseJSON(table.createJSON());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    opers.add(oper);
                                    List<BIAbstractBusiTable> outTables = new ArrayList<BIAbstractBusiTable>();
                                    outTables.add(new BIDBBusiTable(table.getTargetTable().getTableKey()));
                                    BIETLBusiTable etl = new BIETLBusiTable(opers, outTables);
                                    etl.transTableKey(new BIETLTableKey(tn));
                                    BIIDBusiTable et = new BIIDBusiTable();
                                    et.setId(tn);
                                    et.setMd5Table(etl);
                                    et.tableName = tn;
                                    et.connectionName = "__FR_BI_ETL__";
                                    BIDataSourceManager.getInstance().addMD5Table(et);
                                    tableList.add(et);
                                } else {
                                    // Any other BIBusiTable is read as a database table.
                                    BIDBBusiTable td = new BIDBBusiTable();
                                    reader.readXMLObject(td);
                                    tableList.add(td);
                                }
                            }
                        }
                    }
                });
                // A later Connection tag with the same name replaces the tables of an earlier one.
                BIAbstractBusiTable[] tables = (BIAbstractBusiTable[]) tableList.toArray(new BIAbstractBusiTable[tableList.size()]);
                connAndTablesMap.put(dbName, tables);
            } else if ("RA".equals(reader.getTagName())) {
                // Each RA tag is appended to the active list; when the control is of neither type,
                // it is read and then discarded.
                BIRoleAccessability ra = new BIRoleAccessability();
                reader.readXMLObject(ra);
                //判断是什么权限
                if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
                    authority_db = (BIRoleAccessability[]) ArrayUtils.add(authority_db, ra);
                } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
                    authority_tb = (BIRoleAccessability[]) ArrayUtils.add(authority_tb, ra);
                }

            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, so the map is rebuilt with cloned tables and
        // edits to the copy's tables do not reach the original. group_name still refers to the
        // same array as the original's.
        BIBusiPack copy = (BIBusiPack) super.clone();
        copy.connAndTablesMap = new HashMap<String, BIAbstractBusiTable[]>();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = this.connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = (Entry<String, BIAbstractBusiTable[]>) it.next();
            String key = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            BIAbstractBusiTable[] newTables = new BIAbstractBusiTable[tables.length];
            for (int i = 0; i < tables.length; i++) {
                newTables[i] = (BIAbstractBusiTable) tables[i].clone();
            }
            copy.connAndTablesMap.put(key, newTables);
        }
        List list = new ArrayList();
        //判断是什么权限
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            int len = ArrayUtils.getLength(authority_db);
            for (int i = 0; i < len; i++) {
                list.add(authority_db[i].clone());
                copy.authority_db = (BIRoleAccessability[]) list.toArray(new BIRoleAccessability[list.size()]);
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            int len = ArrayUtils.getLength(authority_tb);
            for (int i = 0; i < len; i++) {
                list.add(authority_tb[i].clone());
                copy.authority_tb = (BIRoleAccessability[]) list.toArray(new BIRoleAccessability[list.size()]);
            }
        }
        return copy;
    }

    /**
     * A null array is stored as an empty one, so this connection's key never maps to null.
     */
    protected void setTablesJust4TestCase(String connName, BIAbstractBusiTable[] tables) {
        if (tables == null) {
            tables = new BIAbstractBusiTable[0];
        }
        connAndTablesMap.put(connName, tables);
    }

    /**
     * Adds the array lengths over all connections; an empty pack gives 0.
     */
    public int getCountOfTables() {
        int count = 0;
        Iterator<BIAbstractBusiTable[]> it = this.connAndTablesMap.values().iterator();
        while (it.hasNext()) {
            BIAbstractBusiTable[] tables = it.next();
            count += tables.length;
        }
        return count;
    }

    /**
     * The super manager is always allowed. Otherwise, each entry of the active list is checked:
     * type 0 reads the company role's user IDs and any other type reads the custom role's. The
     * first set containing the user grants access, a null set is passed over, and with neither
     * control the result is false.
     */
    public boolean containsPrivilege(long userId) throws Exception {
        //超级管理员拥有所有权限
        if (userId == UserControl.getInstance().getSuperManagerID()) {
            return true;
        }
        //判断权限
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            int len = authority_db.length;
            for (int i = 0; i < len; i++) {
                Set set = null;
                if (authority_db[i].getType() == 0) {
                    set = CompanyRoleControl.getInstance().getUsersID(authority_db[i].getRoleId());
                } else {
                    set = CustomRoleControl.getInstance().getUsersID(authority_db[i].getRoleId());
                }
                if ((set != null) && set.contains(new Long(userId))) {
                    return true;
                }
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            int len = authority_tb.length;
            for (int i = 0; i < len; i++) {
                Set set = null;
                if (authority_tb[i].getType() == 0) {
                    set = CompanyRoleControl.getInstance().getUsersID(authority_tb[i].getRoleId());
                } else {
                    set = CustomRoleControl.getInstance().getUsersID(authority_tb[i].getRoleId());
                }
                if ((set != null) && set.contains(new Long(userId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives one filter JSON per entry of the active list, without checking which user it applies
     * to.
     */
    public List<JSONObject> createAllFilterJSONCollection() throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        //判断权限
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            int len = authority_db.length;
            for (int i = 0; i < len; i++) {
                list.add(authority_db[i].createFilterJSONCollection());
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            int len = authority_tb.length;
            for (int i = 0; i < len; i++) {
                list.add(authority_tb[i].createFilterJSONCollection());
            }
        }
        return list;
    }

    /**
     * Each table under the ETL connection is treated as a BIETLBusiTable and asked for tn; the
     * first non-null answer is returned, and a missing connection gives null.
     */
    public BIETLBusiTable getEtlTableByName(String tn) {
        BIAbstractBusiTable[] busiTables = getBusiTablesByConnectionName("__FR_BI_ETL__");
        if (busiTables == null) {
            return null;
        }
        for (int i = 0; i < busiTables.length; i++) {
            BIETLBusiTable table = ((BIETLBusiTable) busiTables[i]).getETLBusiTable(tn);
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    /**
     * An empty list for the super manager means no filtering. Any other user gets the filter of
     * every role they belong to, so a user in two roles gets two entries.
     */
    public List<JSONObject> createFilterJSONCollection(long userId) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        //超级管理员不加过滤
        if (userId == UserControl.getInstance().getSuperManagerID()) {
            return list;
        }
        //判断权限
        if (FSConfig.getInstance().getControl() instanceof HSQLDBDAOControl) {
            int len = authority_db.length;
            for (int i = 0; i < len; i++) {
                Set set = null;
                if (authority_db[i].getType() == 0) {
                    set = CompanyRoleControl.getInstance().getUsersID(authority_db[i].getRoleId());
                } else {
                    set = CustomRoleControl.getInstance().getUsersID(authority_db[i].getRoleId());
                }
                if ((set != null) && set.contains(new Long(userId))) {
                    list.add(authority_db[i].createFilterJSONCollection());
                }
            }
        } else if (FSConfig.getInstance().getControl() instanceof TableDataDAOControl) {
            int len = authority_tb.length;
            for (int i = 0; i < len; i++) {
                Set set = null;
                if (authority_tb[i].getType() == 0) {
                    set = CompanyRoleControl.getInstance().getUsersID(authority_tb[i].getRoleId());
                } else {
                    set = CustomRoleControl.getInstance().getUsersID(authority_tb[i].getRoleId());
                }
                if ((set != null) && set.contains(new Long(userId))) {
                    list.add(authority_tb[i].createFilterJSONCollection());
                }
            }
        }
        return list;
    }

    /**
     * Same connection, table-name and keyword tests as the first pass of the field search, but
     * with no field search queued. Matches get the fuller asJsonWithTableInfor JSON, and no
     * duplicate tracking is done.
     */
    public void search4MatchedTableName4View(String keyword, String tableName,
                                             String connectionFilter, List result_tmp) throws JSONException {
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            if (StringUtils.isNotBlank(connectionFilter) && !ComparatorUtils.equals(dbName, connectionFilter)) {
                continue;
            }
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                if (StringUtils.isNotBlank(tableName)) {
                    if (!ComparatorUtils.equals(tables[i].getName(), tableName)) {
                        continue;
                    }
                } else if (tables[i].getName4View(dbName).toUpperCase().indexOf(keyword) >= 0 ||
                        tables[i].getPYName(dbName).toUpperCase().indexOf(keyword) >= 0) {
                    result_tmp.add(tables[i].asJsonWithTableInfor(name, dbName));
                }
            }
        }
    }

    /**
     * Flattens every table's targets JSON into one array, in map iteration order.
     */
    public JSONArray asJSONWithAllTargets() throws JSONException, Exception {
        JSONArray ja = new JSONArray();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                ja.put(tables[i].asJSONWithAllTargets(name, dbName));
            }
        }
        return ja;
    }

    public JSONArray asJSONWithAllTableParentTables(Set<BITableKey> parentKeys) throws JSONException, Exception {
        JSONArray ja = new JSONArray();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                BIAbstractBusiTable table = tables[i];
                BITableKey key = new BITableKey(dbName, table.getSchema(), table.getMd5TableName(), table.getName(), table.getDBLink());
                // A table is included only when a relation path exists from every parent key to
                // it; with an empty parentKeys set, every table is included.
                if (isAllTablesParent(key, parentKeys) == true) {
                    ja.put(tables[i].asJSONWithAllDimesions(name, dbName));
                }
            }
        }
        return ja;
    }

    private boolean isAllTablesParent(BITableKey key, Set<BITableKey> parentKeys) {
        Iterator<BITableKey> it = parentKeys.iterator();
        while (it.hasNext()) {
            BITableKey tKey = it.next();
            // A null from getRelationPathsBetween means no path exists, and that alone excludes
            // the table.
            if (CubeEngineUtils.getRelationPathsBetween(tKey, key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens every table's fields JSON across all connections into one array.
     */
    public JSONArray asJSONWithAllFields() throws Exception {
        JSONArray ja = new JSONArray();
        Iterator<Entry<String, BIAbstractBusiTable[]>> it = connAndTablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BIAbstractBusiTable[]> e = it.next();
            String dbName = e.getKey();
            BIAbstractBusiTable[] tables = e.getValue();
            for (int i = 0; i < tables.length; i++) {
                ja.put(tables[i].asJSONWithAllFields(name, dbName));
            }
        }
        return ja;
    }

    /**
     * Holds the arguments of one table's field search so it can run later as a Callable. call
     * passes them on to the table's search4MatchedFieldViewName and returns null. The fields and
     * matchFields arrays are shared by every task queued during the same search.
     */
    private class FieldSearch implements Callable {
        private BIAbstractBusiTable table;
        private JSONArray fields;
        private JSONArray matchFields;
        private String packName;
        private String dbName;
        private String keyword;
        private BITableTranslater trans;
        private boolean isMainTable;

        private FieldSearch(BITableTranslater trans, JSONArray fields, JSONArray matchFields, BIAbstractBusiTable table, String keyword, String packName,
                            String dbName, boolean isMainTable) {
            this.trans = trans;
            this.table = table;
            this.keyword = keyword;
            this.packName = packName;
            this.dbName = dbName;
            this.fields = fields;
            this.matchFields = matchFields;
            this.isMainTable = isMainTable;
        }

        public Object call() throws Exception {
            table.search4MatchedFieldViewName(trans, fields, matchFields, keyword, packName, dbName, isMainTable);
            return null;
        }

    }

}
