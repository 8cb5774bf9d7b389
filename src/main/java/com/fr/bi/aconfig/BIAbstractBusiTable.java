/*
 * Models a business table defined over a database connection or a derived source, and turns it
 * into the JSON shapes that the configuration and analysis views consume. Static factories choose
 * a concrete subclass from the connection name and fill the identity fields. The id, returned by
 * getMd5TableName, is the key used to look up cube indexes, name translators and relations. A
 * lazily loaded field map, keyed by column name in column order, holds per-field usability and
 * type; synchronousFieldsInforFromDB rebuilds it from column metadata and keeps earlier usability
 * flags. The JSON builders read columns from the cube index or from database metadata, filter them
 * through isFieldUsable, and group them by type codes 0, 1 and 3.
 */
package com.fr.bi.aconfig;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.BICubeTableKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.StringUtils;
import com.fr.stable.pinyin.PinyinHelper;
import com.fr.stable.xml.XMLable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the table identity (connection, schema, table name, dbLink, id) plus per-field settings.
 * Subclasses must supply isETLTable and may override createMD5TableName, getParentLength and
 * getMd5TableName.
 */
public abstract class BIAbstractBusiTable implements XMLable, JSONTransform {

    private static final long serialVersionUID = -3722423826326732183L;

    protected String schemaName;
    protected String connectionName;
    protected String tableName = "";
    /**
     * Stays null when the source JSON has no dbLink; it is passed as-is into every table key built
     * here.
     */
    protected String dbLink = null;
    /**
     * Used as the md5 table name in table keys, translator lookups and JSON output. The factories
     * set it to the table name, or to the JSON's md5_table_name when that key is present.
     */
    protected String id;
    /**
     * Cached short pinyin of the view name. It is transient, so it is recomputed after
     * deserialization. Once set, later getPYName calls with a different connection name still
     * return the cached value.
     */
    protected transient String pyHeadName;
    protected transient String pyFieldHeadName;
    /**
     * Column name to field settings, kept in insertion order so JSON output follows column order.
     * An empty map means the fields are not loaded yet, and isFieldUsable then treats every field
     * as usable.
     */
    protected Map<String, BIBusiField> fields = new LinkedHashMap<String, BIBusiField>();
    /**
     * Filled lazily by getBiTable and never reset in this class, so later changes to the identity
     * fields are not reflected in it.
     */
    protected BITable biTable;

    /**
     * Always builds a plain BIDBBusiTable whose id equals the table name, with an empty field map.
     */
    public static BIAbstractBusiTable createByConnectionNameAndTableName(String connectionName, String schemaName, String tableName, String dbLink) {
        BIAbstractBusiTable table = new BIDBBusiTable();
        table.tableName = tableName;
        table.connectionName = connectionName;
        table.schemaName = schemaName;
        table.dbLink = dbLink;
        table.id = tableName;
        return table;
    }

    /**
     * Builds a table from JSON. For the three reserved connection names, the source table is
     * parsed from the same JSON and wrapped in a BIIDBusiTable. Any other connection name produces
     * a plain BIDBBusiTable. The isNew flag selects a fresh UUID id versus a stored
     * md5_table_name, and refresh controls whether the data source manager is notified.
     */
    public static BIAbstractBusiTable createIDTableByJSONObject(JSONObject jo, String connectionName, boolean isNew, boolean refresh) {
        BIAbstractBusiTable table = new BIIDBusiTable();
        BIMD5BusiTable busiTable = null;
        try {
            String tableName = jo.getString("table_name");
            String schemaName = null;
            if (jo.has("schema_name")) {
                schemaName = jo.getString("schema_name");
            }
            String dbLink = null;
            if (jo.has("dbLink")) {
                dbLink = jo.getString("dbLink");
            }

            // With no connection name passed in, a fixed default is used, and the JSON's
            // connection_name overrides that default when present.
            if (StringUtils.isEmpty(connectionName)) {
                connectionName = "\u670d\u52a1\u5668\u6570\u636e\u96c6";
                if (jo.has("connection_name")) {
                    connectionName = jo.getString("connection_name");
                }
            }
            // findMD5Table stays true only for the reserved ETL, Excel and SQL names. In the else
            // branch the pre-built BIIDBusiTable is replaced, so the later casts run only on the
            // wrapper type.
            boolean findMD5Table = true;
            if (ComparatorUtils.equals(connectionName, "__FR_BI_ETL__")) {
                busiTable = new BIETLBusiTable();
            } else if (ComparatorUtils.equals(connectionName, "__FR_BI_EXCEL__")) {
                busiTable = new BIExcelBusiTable();
            } else if (ComparatorUtils.equals(connectionName, "__FR_BI_SQL__")) {
                busiTable = new BISQLBusiTable();
            } else {
                findMD5Table = false;
                table = new BIDBBusiTable();
            }
            table.tableName = tableName;
            table.connectionName = connectionName;
            table.schemaName = schemaName;
            table.dbLink = dbLink;
            table.id = tableName;
            // At this point id is still the table name; the branches below overwrite it through
            // setId.
            if (findMD5Table) {
                busiTable.parseJSON(jo);
                ((BIIDBusiTable) table).setMd5Table(busiTable);

                // A new table gets a random UUID id and has its relations processed, then is
                // registered with addMD5Table if refresh is set. An existing table takes
                // md5_table_name (or the table name) and is passed to editMD5Table instead.
                if (isNew) {
                    ((BIIDBusiTable) table).setId(UUID.randomUUID().toString());
                    ((BIIDBusiTable) table).dealWithRelation();
                    if (refresh) {
                        BIDataSourceManager.getInstance().addMD5Table((BIIDBusiTable) table);
                    }
                } else {
                    ((BIIDBusiTable) table).setId(jo.has("md5_table_name") ? jo.getString("md5_table_name") : tableName);
                    if (refresh) {
                        BIDataSourceManager.getInstance().editMD5Table((BIIDBusiTable) table);
                    }
                }
            }
        } catch (Exception exception) {
            // Failures are printed and the partly filled table is still returned. The returned
            // table is never null, because both assignments create an instance.
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Builds a concrete table from JSON, choosing the subclass by connection name; the identity
     * fields are assigned before parseJSON runs.
     */
    public static BIAbstractBusiTable createByJSONObject(JSONObject jo, String connectionName) {
        BIAbstractBusiTable table = null;
        try {
            String tableName = jo.getString("table_name");
            String schemaName = null;
            if (jo.has("schema_name")) {
                schemaName = jo.getString("schema_name");
            }
            String dbLink = null;
            if (jo.has("dbLink")) {
                dbLink = jo.getString("dbLink");
            }

            if (StringUtils.isEmpty(connectionName)) {
                connectionName = "\u670d\u52a1\u5668\u6570\u636e\u96c6";
                if (jo.has("connection_name")) {
                    connectionName = jo.getString("connection_name");
                }
            }
            // The reserved names map to the ETL, Excel and SQL subclasses. Any other name,
            // including the fixed default, yields a database table.
            if (ComparatorUtils.equals(connectionName, "__FR_BI_ETL__")) {
                table = new BIETLBusiTable();
            } else if (ComparatorUtils.equals(connectionName, "__FR_BI_EXCEL__")) {
                table = new BIExcelBusiTable();
            } else if (ComparatorUtils.equals(connectionName, "__FR_BI_SQL__")) {
                table = new BISQLBusiTable();
            } else {
                table = new BIDBBusiTable();
            }
            table.tableName = tableName;
            table.connectionName = connectionName;
            table.schemaName = schemaName;
            table.dbLink = dbLink;
            // For example, {"table_name":"t","md5_table_name":"m"} gives id "m", while
            // {"table_name":"t"} gives id "t".
            table.id = jo.has("md5_table_name") ? jo.getString("md5_table_name") : tableName;
            table.parseJSON(jo);
        } catch (Exception exception) {
            // A failure before construction (for example while reading table_name) returns null. A
            // later failure returns the partly initialised table.
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Default md5 name is just the table name.
     */
    protected String createMD5TableName() {
        return tableName;
    }

    /**
     * The first call fixes the result for the connection name passed then; later calls ignore
     * their argument.
     */
    public String getPYName(String connectionName) {
        if (pyHeadName == null) {
            pyHeadName = PinyinHelper.getShortPinyin(getName4View(connectionName));
        }
        return pyHeadName;
    }

    /**
     * Builds a data source from the table key and keeps its base BITable. Callers such as
     * synchronousFieldsInforFromDB treat a null result as a failure.
     */
    public BITable getBiTable() {
        if (biTable == null) {
            biTable = BIAbstractDataSource.createBIDataSource(new BITableKey(this.connectionName, this.schemaName, getMd5TableName(), this.tableName, dbLink)).getBaseBITable();
        }
        return biTable;
    }

    /**
     * Pinyin here comes from the raw table name, whereas getPYName uses the translated view name.
     */
    public String getPYFieldName() {
        if (pyFieldHeadName == null) {
            pyFieldHeadName = PinyinHelper.getShortPinyin(getName());
        }
        return pyFieldHeadName;
    }

    /**
     * Loads the fields on first use. If loading fails, the map stays empty and so does the
     * returned iterator.
     */
    public Iterator<Map.Entry<String, BIBusiField>> getFieldsIterator() {
        if (fields.isEmpty()) {
            refreshFields();
        }
        return fields.entrySet().iterator();
    }

    /**
     * Replaces the whole map. On any exception the previous map is kept and the error is only
     * printed.
     */
    public void refreshFields() {
        try {
            fields = synchronousFieldsInforFromDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the field appears among the fields added for this table by the relation
     * manager. The setting flag chooses the configuration view of those fields or the analysis
     * view.
     */
    private boolean isFieldRelation(String fieldName, boolean isSetting) {
        BIAbstractFieldDefine[] fields = (isSetting ? BIConnectionManager.getInstance().settingUseGetFieldRelation() : BIConnectionManager.getInstance().analysisUseGetFieldRelation())
                .getAllAddedField(this.connectionName, this.schemaName, this.tableName, this.dbLink);
        for (int i = 0; i < fields.length; i++) {
            if (ComparatorUtils.equals(fields[i].getFieldName(), fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides usability in three cases: no fields loaded means usable; a known field uses its own
     * flag; an unknown field is usable only when it appears among the added relation fields.
     */
    protected boolean isFieldUsable(String fieldName, boolean isSetting) {
        if (fields.isEmpty()) {
            return true;
        }
        BIBusiField busiField = fields.get(fieldName);
        if (busiField != null) {
            return busiField.isUsable();
        } else {
            return isFieldRelation(fieldName, isSetting);
        }
    }

    /**
     * Names absent from the field map are ignored silently.
     */
    protected void setFieldUsability(String fieldName, boolean usability) {
        BIBusiField busiField = fields.get(fieldName);
        if (busiField != null) {
            busiField.setUsable(usability);
        }
    }

    /**
     * Names absent from the map are ignored. A type set here is replaced the next time the fields
     * are rebuilt, because the rebuild derives each type from SQL metadata again.
     */
    protected void setFieldType(String fieldName, int fieldType) {
        BIBusiField busiField = fields.get(fieldName);
        if (busiField != null) {
            busiField.setFiledType(fieldType);
        }
    }

    /**
     * Matches against the md5 name (id), not the raw table name.
     */
    public boolean isNameInTable(String inputName) {
        return ComparatorUtils.equals(inputName, getMd5TableName());
    }

    public String getSchema() {
        return this.schemaName;
    }

    public String getName() {
        return this.tableName;
    }

    public String getMd5TableName() {
        return this.id;
    }

    public String getConnectionName() {
        return this.connectionName;
    }

    /**
     * Returns a set holding a single BICubeTableKey built from the same identity as
     * createTableKey.
     */
    public Set<BITableKey> createTableKeys() {
        Set<BITableKey> tableKeys = new HashSet<BITableKey>();
        tableKeys.add(new BICubeTableKey(connectionName, schemaName, getMd5TableName(), tableName, dbLink));
        return tableKeys;
    }

    public BITableKey createTableKey() {
        return new BITableKey(connectionName, schemaName, getMd5TableName(), tableName, dbLink);
    }

    /**
     * Uses id directly. It gives the same key values as createTableKey unless a subclass overrides
     * getMd5TableName.
     */
    public BITableKey createIDTableKey() {
        return new BITableKey(this.connectionName, this.schemaName, id, this.tableName, dbLink);
    }

    /**
     * Base tables report a parent length of 0.
     */
    protected int getParentLength() {
        return 0;
    }

    /**
     * Falls back to the raw table name when the translator has no view name.
     */
    public String getName4View(String dbName) {
        String view = CubeEngineUtils.getTableTranslater2(dbName, schemaName, tableName).translateTableName(schemaName, tableName);
        return view == null ? tableName : view;
    }

    /**
     * table_name_text is translated from id while table_name stays raw. py is the cached pinyin of
     * the raw table name.
     */
    public JSONObject asJsonWithTableInfor(String packageName, String connectionName) throws JSONException {
        String py = getPYFieldName();
        JSONObject jo = new JSONObject();
        BITableTranslater translater = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        jo.put("package_name", packageName)
                .put("connection_name", connectionName)
                .put("table_name", tableName)
                .put("md5_table_name", id)
                .put("schema_name", schemaName)
                .put("table_name_text", translater.translateTableName(schemaName, id))
                .put("dbLink", dbLink)
                .put("py", py);
        return jo;
    }

    /**
     * Starts from createJSON and falls back to an empty object if that throws. The keys written
     * afterwards override createJSON's values, so connection_name becomes the argument.
     */
    public JSONObject asJsonWithTableSummaryInfor(String packageName, String connectionName) throws JSONException {
        String py = getPYName(connectionName);
        JSONObject jo = new JSONObject();
        try {
            jo = this.createJSON();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BITableTranslater translater = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        jo.put("package_name", packageName)
                .put("connection_name", connectionName)
                .put("table_name", tableName)
                .put("md5_table_name", id)
                .put("schema_name", schemaName)
                .put("table_name_text", translater.translateTableName(schemaName, id))
                .put("dbLink", dbLink)
                .put("py", py);
        return jo;
    }

    /**
     * 表信息，附带外键关系(foreign_array)与被引用关系(primary_array)
     */
    public JSONObject asJsonWithTableRelations(String packageName, String connectionName) throws Exception {
        // Each relation entry holds a primary and a foreign part, and each part is rendered with
        // the translator of its own table.
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        JSONObject jo = new JSONObject()
                .put("package_name", packageName)
                .put("connection_name", connectionName)
                .put("table_name", tableName)
                .put("schema_name", schemaName)
                .put("md5_table_name", id)
                .put("dbLink", dbLink)
                .put("table_name_text", currentTT.translateTableName(schemaName, id));
        JSONArray foreignTables = new JSONArray();
        JSONArray primaryTables = new JSONArray();
        // ip yields relations in which this table holds the foreign key; imp yields relations in
        // which other tables reference it.
        Iterator<BITableRelation> ip = BIConnectionManager.getInstance().analysisUseGetForeignConnectionIterator(connectionName, this.schemaName, id, tableName, dbLink);
        Iterator<BITableRelation> imp = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator(connectionName, this.schemaName, id, tableName, dbLink);
        while (ip.hasNext()) {
            JSONObject fjo = new JSONObject();
            BITableRelation fRelation = ip.next();
            BITableField fPrimaryField = fRelation.getPrimaryKey();
            BITableTranslater ft = CubeEngineUtils.getTableTranslater2(fPrimaryField.getDbName(), fPrimaryField.getSchema(), fPrimaryField.getTableName());
            fjo.put("primary", fRelation.asJsonOfPrimaryKeyField(ft));
            BITableField fField = fRelation.getForeignKey();
            BITableTranslater fft = CubeEngineUtils.getTableTranslater2(fField.getDbName(), fField.getSchema(), fField.getTableName());
            fjo.put("foreign", fRelation.asJsonOfForeignKeyField(fft));
            foreignTables.put(fjo);
        }
        while (imp.hasNext()) {
            JSONObject impjo = new JSONObject();
            BITableRelation impRelation = imp.next();
            BITableField prField = impRelation.getPrimaryKey();
            BITableTranslater tt = CubeEngineUtils.getTableTranslater2(prField.getDbName(), prField.getSchema(), prField.getTableName());
            impjo.put("primary", impRelation.asJsonOfPrimaryKeyField(tt));
            BITableField frField = impRelation.getForeignKey();
            BITableTranslater frTT = CubeEngineUtils.getTableTranslater2(frField.getDbName(), frField.getSchema(), frField.getTableName());
            impjo.put("foreign", impRelation.asJsonOfForeignKeyField(frTT));
            primaryTables.put(impjo);
        }
        jo.put("foreign_array", foreignTables);
        jo.put("primary_array", primaryTables);
        return jo;
    }

    /**
     * 当前表是否支持增量更新.
     */
    public boolean supportIncrease() {
        // True only when the table's single-table update action reports update type 1.
        return BIInterfaceAdapter.getBIBusiPackManager().getSingleTableUpdateAction(new BITableKey(this.connectionName, this.schemaName, this.getMd5TableName(), this.tableName, dbLink)).getUpdateType() == 1;
    }

    /**
     * 可用字段按类型分组(0 数值, 1 文本, 3 日期)，附带外键关系(foreign_relations)
     */
    public JSONObject asJson4DimensionFieldPicker() throws Exception {
        // Uses the first package containing this table, or null if the iterator is empty.
        String currentPackageName = null;
        Iterator<String> iterator = CubeManager.getCubeManager().getPackageNameIterator(new BITableKey(connectionName, schemaName, id, tableName, dbLink));
        if (iterator.hasNext()) {
            currentPackageName = iterator.next();
        }
        // Columns come from the built cube index, not from database metadata.
        BIDataColumn[] columns = this.getTableIndex().getColumn();

        JSONObject jo = new JSONObject();
        jo.put("table_name", this.tableName);
        jo.put("md5_table_name", this.id);
        // The translator here comes from the connection manager, while the other builders use
        // CubeEngineUtils.
        BITableTranslater currentTT = BIConnectionManager.getInstance().getTableTranslater(connectionName, schemaName, id);
        jo.put("table_name_text", currentTT.translateTableName(this.schemaName, id));
        if (this.schemaName != null) {
            jo.put("schema_name", this.schemaName);
        }
        if (this.dbLink != null) {
            jo.put("dbLink", this.dbLink);
        }

        JSONObject fields = new JSONObject();
        jo.put("fields", fields);
        JSONArray textDimensions = new JSONArray();
        JSONArray numberDimensions = new JSONArray();
        JSONArray timeDimensions = new JSONArray();
        // The array keys are the type codes as strings: "1" text, "0" number, "3" date.
        fields.put(String.valueOf(1), textDimensions);
        fields.put(String.valueOf(0), numberDimensions);
        fields.put(String.valueOf(3), timeDimensions);

        Iterator<BITableRelation> iter = BIConnectionManager.getInstance().analysisUseGetForeignConnectionIterator(connectionName, this.schemaName, id, tableName, dbLink);
        JSONArray relation = new JSONArray();
        while (iter.hasNext()) {
            JSONObject ojo = new JSONObject();
            BITableRelation currentRelation = iter.next();
            BITableField primaryKey = currentRelation.getPrimaryKey();
            BITableTranslater ttranslater = CubeEngineUtils.getTableTranslater2(primaryKey.getDbName(), primaryKey.getSchema(), primaryKey.getTableName());
            ojo.put("primary", currentRelation.asJsonOfPrimaryKeyField(ttranslater));
            BITableField foreignkey = currentRelation.getForeignKey();
            ttranslater = CubeEngineUtils.getTableTranslater2(foreignkey.getDbName(), foreignkey.getSchema(), foreignkey.getTableName());
            ojo.put("foreign", currentRelation.asJsonOfForeignKeyField(ttranslater));
            relation.put(ojo);
        }
        jo.put("foreign_relations", relation);

        // Only usable columns are listed, checked against the analysis relation view. Columns with
        // any other type code are dropped.
        for (BIDataColumn column : columns) {
            if (this.isFieldUsable(column.getFieldName(), false)) {

                JSONObject fieldObject = column.createJSON(currentTT)
                        .put("package_name", currentPackageName)
                        .put("table_name", this.tableName)
                        .put("md5_table_name", this.id)
                        .put("connection_name", connectionName)
                        .put("schema_name", this.schemaName)
                        .put("dbLink", this.dbLink);
                if (column.getType() == 0) {
                    numberDimensions.put(fieldObject);
                } else if (column.getType() == 1) {
                    textDimensions.put(fieldObject);

                } else if (column.getType() == 3) {
                    timeDimensions.put(fieldObject);
                }
            }
        }
        return jo;
    }

    /**
     * Lists the names of cube-index columns that are marked unusable.
     */
    public JSONArray createDisabledFieldsJa() {
        BIDataColumn[] columns = this.getTableIndex().getColumn();
        JSONArray fieldsJa = new JSONArray();
        // If loading fails, the map stays empty, isFieldUsable returns true for every column, and
        // the result is an empty array.
        if (fields.isEmpty()) {
            try {
                fields = synchronousFieldsInforFromDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (BIDataColumn column : columns) {
            String fieldName = column.getFieldName();
            if (!this.isFieldUsable(fieldName, false)) {
                fieldsJa.put(fieldName);
            }
        }

        return fieldsJa;
    }

    /**
     * Reads columns from database metadata through getBiTable rather than the cube index. When
     * allField is true, the usability filter is skipped.
     */
    public JSONObject asJsonWithFieldDetailInfor(String packageName, String connectionName, boolean allField, boolean isSetting) throws Exception {
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        JSONObject jo = new JSONObject();
        jo.put("table_name", this.tableName);
        jo.put("md5_table_name", this.id);
        jo.put("table_name_text", currentTT.translateTableName(this.schemaName, id));
        jo.put("schema_name", this.schemaName).put("dbLink", this.dbLink);

        JSONObject fields = new JSONObject();
        jo.put("fields", fields);
        JSONArray textDimensions = new JSONArray();
        JSONArray numberDimensions = new JSONArray();
        JSONArray timeDimensions = new JSONArray();
        fields.put(String.valueOf(1), textDimensions);
        fields.put(String.valueOf(0), numberDimensions);
        fields.put(String.valueOf(3), timeDimensions);

        BITable bit = this.getBiTable();
        int columns = bit.getBIColumnLength();
        for (int i = 0; i < columns; i++) {
            BIColumn column = bit.getBIColumn(i);
            // Each column's type code is derived from its SQL type, so types set through
            // setFieldType are not used here.
            BIDataColumn dataColumn = new BIDataColumn(this.getConnectionName(), this.schemaName, this.id, column.getColumnName(), BIBaseUtils.checkColumnClassTypeFromSQL(column.getType()), column.getColumnSize());
            if (allField || this.isFieldUsable(dataColumn.getFieldName(), isSetting)) {
                if (dataColumn.getType() == 0) {
                    numberDimensions.put(dataColumn.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName)
                            .put("md5_table_name", this.id)
                            .put("connection_name", connectionName)
                            .put("schema_name", this.schemaName)
                            .put("dbLink", this.dbLink));
                } else if (dataColumn.getType() == 1) {
                    textDimensions.put(dataColumn.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName)
                            .put("md5_table_name", this.id)
                            .put("connection_name", connectionName)
                            .put("schema_name", this.schemaName)
                            .put("dbLink", this.dbLink));

                } else if (dataColumn.getType() == 3) {
                    timeDimensions.put(dataColumn.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName)
                            .put("md5_table_name", this.id)
                            .put("connection_name", connectionName)
                            .put("schema_name", this.schemaName)
                            .put("dbLink", this.dbLink));
                }
            }
        }

        return jo;
    }

    /**
     * Appends this table to resultJa when any usable column's view name or pinyin contains the
     * keyword. Columns whose name or pinyin equals the keyword exactly also go to exactResult.
     */
    public void search4MatchedFieldViewName(BITableTranslater tableTranslater, JSONArray resultJa, JSONArray exactResult, String keyWord, String packageName, String connectionName, boolean isMainTable) throws Exception {
        List<JSONObject> numberField = new ArrayList<JSONObject>();
        List<JSONObject> dateField = new ArrayList<JSONObject>();
        List<JSONObject> textField = new ArrayList<JSONObject>();
        // The index is looked up by the raw table name and connection, unlike getTableIndex, which
        // uses the md5 name.
        CubeTable tab = CubeIndexManager.getInstance().getTableIndexByKey(connectionName, this.schemaName, this.tableName, this.dbLink);
        BIDataColumn[] columns = tab.getColumn();
        for (BIDataColumn each : columns) {
            String fieldView = each.getFieldName4View(tableTranslater);
            String py = each.getPYName(tableTranslater);
            if (checkKeyWord(each, tableTranslater, keyWord)) {
                // Compares upper-cased text with the keyword as passed, so only an upper-case
                // keyword can match.
                if (ComparatorUtils.equals(fieldView.toUpperCase(), keyWord) || ComparatorUtils.equals(py.toUpperCase(), keyWord)) {
                    synchronized (exactResult) {
                        exactResult.put(each.createJSON()
                                .put("package_name", packageName)
                                .put("table_name", this.tableName));
                    }
                }
                // Exact matches are also added to these lists. Columns with other type codes can
                // still reach exactResult but never these lists.
                switch (each.getType()) {
                    case 1:
                        textField.add(each.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName));
                        break;
                    case 0:
                        numberField.add(each.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName));
                        break;
                    case 3:
                        dateField.add(each.createJSON()
                            .put("package_name", packageName)
                            .put("table_name", this.tableName));
                        break;
                    default:
                        break;
                }
            }
        }
        // The table entry is added only when at least one typed list is non-empty.
        if (judgeList(numberField, dateField, textField)) {
            // The shared arrays are locked while appending, so callers that pass the same arrays
            // do not interleave their puts.
            synchronized (resultJa) {
                resultJa.put(this.asJsonWithTableSummaryInfor(packageName, connectionName)
                        .put("isMainTable", isMainTable)
                        .put("numbers", numberField)
                        .put("dates", dateField)
                        .put("strings", textField));
            }
        }
    }

    /**
     * 是否包含关键词
     */
    private boolean checkKeyWord(BIDataColumn each, BITableTranslater tableTranslater, String keyWord) {
        // Substring test on the upper-cased strings, limited to usable fields. For example,
        // keyword "AB" matches the view name "Abc" because "ABC" contains "AB".
        return (each.getPYName(tableTranslater).toUpperCase().indexOf(keyWord) >= 0 || each.getFieldName4View(tableTranslater).toUpperCase().indexOf(keyWord) >= 0)
                && this.isFieldUsable(each.getFieldName(), false);
    }

    /**
     * True when any of the three lists has at least one entry.
     */
    private boolean judgeList(List numberField, List dateField, List textField) {
        return !numberField.isEmpty() || !dateField.isEmpty() || !textField.isEmpty();
    }

    /**
     * Targets are the usable columns with type code 0 only.
     */
    public JSONObject asJSONWithAllTargets(String packageName, String connectionName) throws Exception {
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        JSONObject jo = new JSONObject();
        jo.put("package_name", packageName);
        jo.put("connection_name", connectionName);
        jo.put("schema_name", this.schemaName);
        jo.put("table_name", this.tableName);
        jo.put("md5_table_name", this.id);
        jo.put("table_name_text", currentTT.translateTableName(schemaName, this.id));
        jo.put("dbLink", this.dbLink);

        JSONArray fields = new JSONArray();
        jo.put("fields", fields);
        BIDataColumn[] columns = this.getTableIndex().getColumn();
        for (BIDataColumn column : columns) {
            if (this.isFieldUsable(column.getFieldName(), false) && column.getType() == 0) {
                fields.put(column.createJSON()
                        .put("package_name", packageName)
                        .put("table_name", this.tableName)
                        .put("md5_table_name", this.id)
                        .put("connection_name", connectionName)
                        .put("schema_name", this.schemaName)
                        .put("dbLink", this.dbLink));
            }
        }
        return jo;
    }


    /**
     * Dimensions are the usable columns with any type code other than 0, including codes outside
     * 0, 1 and 3.
     */
    public JSONObject asJSONWithAllDimesions(String packageName, String connectionName) throws Exception {
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        JSONObject jo = new JSONObject();
        jo.put("package_name", packageName);
        jo.put("connection_name", connectionName);
        jo.put("schema_name", this.schemaName);
        jo.put("md5_table_name", this.id);
        jo.put("table_name", this.tableName);
        jo.put("table_name_text", currentTT.translateTableName(schemaName, this.id));
        jo.put("dbLink", this.dbLink);

        JSONArray fields = new JSONArray();
        jo.put("fields", fields);
        BIDataColumn[] columns = this.getTableIndex().getColumn();
        for (BIDataColumn column : columns) {
            if (this.isFieldUsable(column.getFieldName(), false) && column.getType() != 0) {
                fields.put(column.createJSON()
                        .put("package_name", packageName)
                        .put("table_name", this.tableName)
                        .put("md5_table_name", this.id)
                        .put("connection_name", connectionName)
                        .put("schema_name", this.schemaName)
                        .put("dbLink", this.dbLink));
            }
        }
        return jo;
    }

    /**
     * Lists every usable column regardless of type.
     */
    public JSONObject asJSONWithAllFields(String packageName, String connectionName) throws Exception {
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        JSONObject jo = new JSONObject();
        jo.put("package_name", packageName);
        jo.put("connection_name", connectionName);
        jo.put("schema_name", this.schemaName);
        jo.put("md5_table_name", this.id);
        jo.put("table_name", this.tableName);
        jo.put("table_name_text", currentTT.translateTableName(schemaName, this.id));
        jo.put("dbLink", this.dbLink);

        JSONArray fields = new JSONArray();
        jo.put("fields", fields);
        BIDataColumn[] columns = this.getTableIndex().getColumn();
        for (BIDataColumn column : columns) {
            if (this.isFieldUsable(column.getFieldName(), false)) {
                fields.put(column.createJSON()
                        .put("package_name", packageName)
                        .put("table_name", this.tableName)
                        .put("md5_table_name", this.id)
                        .put("connection_name", connectionName)
                        .put("schema_name", this.schemaName)
                        .put("dbLink", this.dbLink));
            }
        }
        return jo;
    }

    /**
     * Rebuilds the fields when none are loaded or when sync is set. Unlike refreshFields, a
     * failure here propagates to the caller.
     */
    public JSONObject asJsonWithFieldDetailInfor4BIConfigure(String packageName, String connectionName, boolean sync) throws Exception {
        BITableTranslater currentTT = CubeEngineUtils.getTableTranslater2(connectionName, schemaName, id);
        if (fields.size() == 0 || sync) {
            fields = synchronousFieldsInforFromDB();
        }
        JSONObject jo = new JSONObject();
        jo.put("table_name", this.tableName);
        jo.put("table_name_text", currentTT.translateTableName(this.schemaName, id));
        jo.put("schema_name", this.schemaName).put("dbLink", this.dbLink);

        JSONArray rets = new JSONArray();
        jo.put("fields", rets);

        // Works on a snapshot of the map values in column order.
        BIBusiField[] busiFields = this.getFieldsArray();
        for (BIBusiField busiField : busiFields) {
            JSONObject fjo = this.asJsonWithOneFieldDetailInfor(packageName, connectionName, busiField.getFieldName(), currentTT.translateFieldName(busiField.getFieldName()),
                    busiField.getFieldType(), currentTT);
            fjo.put("join_analyse", busiField.isUsable());
            // Holds the connection manager's lock while walking its relation iterator. Every
            // relation containing this field adds one entry describing the field on the other
            // side.
            synchronized (BIConnectionManager.getInstance()) {
                Iterator<BITableFieldRelation> iter = BIConnectionManager.getInstance().settingUseGetTableFieldRelationIter();
                JSONArray primaryKeys = new JSONArray();
                while (iter.hasNext()) {
                    BITableFieldRelation relation = iter.next();
                    if (relation.containsField(connectionName, schemaName, id, dbLink, busiField.getFieldName())) {
                        BITableField primaryTable = relation.getFirstField();
                        BITableField foreignTable = relation.getSecondField();
                        BITableTranslater ttranslater = CubeEngineUtils.getTableTranslater2(primaryTable.getDbName(), primaryTable.getSchema(), primaryTable.getTableName());
                        BITableTranslater ftranslater = CubeEngineUtils.getTableTranslater2(foreignTable.getDbName(), foreignTable.getSchema(), foreignTable.getTableName());
                        primaryKeys.put(relation.asJsonOfOtherField(connectionName, schemaName, id, tableName, dbLink, busiField.getFieldName(), ttranslater, ftranslater));
                    }
                }
                // primary_key is written only when at least one relation matched.
                if (primaryKeys.length() > 0) {
                    fjo.put("primary_key", primaryKeys);
                }
                rets.put(fjo);
            }
        }
        return jo;
    }

    /**
     * Builds a fresh map from column metadata in column order and carries over the old usability
     * flags by name. New columns default to usable, and columns no longer present are dropped. For
     * example, old {a:false} with columns a and b gives {a:false, b:true}.
     */
    protected Map<String, BIBusiField> synchronousFieldsInforFromDB() throws Exception {
        Map<String, BIBusiField> fields = new LinkedHashMap<String, BIBusiField>();
        BITable bit = this.getBiTable();
        if (bit == null) {
            // Thrown without a message. refreshFields prints it and keeps the old map.
            throw new Exception();
        }
        int length = bit.getBIColumnLength();
        List<BIBusiField> busiFields = new ArrayList<BIBusiField>();
        for (int i = 0; i < length; i++) {
            BIColumn tmp = bit.getBIColumn(i);
            BIBusiField busiField = new BIBusiField(tmp.getColumnName(), BIBaseUtils.checkColumnTypeFromClass(BIBaseUtils.checkColumnClassTypeFromSQL(tmp.getType())));
            busiFields.add(busiField);
        }
        for (BIBusiField field : busiFields) {
            String name = field.getFieldName();
            BIBusiField tmp = this.fields.get(name);
            // this.fields is still the previous map here, because the caller assigns the result
            // only after this method returns.
            field.setUsable((tmp == null ? true : tmp.isUsable()));
            fields.put(name, field);
        }
        return fields;
    }

    /**
     * Collects the map values in key order.
     */
    private BIBusiField[] getFieldsArray() {
        List<BIBusiField> busiFields = new ArrayList<BIBusiField>();
        Iterator it = fields.keySet().iterator();
        while (it.hasNext()) {
            busiFields.add(fields.get(it.next()));
        }
        return busiFields.toArray(new BIBusiField[busiFields.size()]);
    }

    private JSONObject asJsonWithOneFieldDetailInfor(String packageName, String connectionName, String fieldName, String fieldText, int fieldType, BITableTranslater currentTT) throws JSONException {
        JSONObject jo = new JSONObject();
        // py is the pinyin of the translated field text, or of the raw field name when that text
        // is null.
        jo.put("package_name", packageName)
                .put("connection_name", connectionName)
                .put("table_name", this.tableName)
                .put("table_name_text", currentTT.translateTableName(this.schemaName, this.id))
                .put("md5_table_name", this.id)
                .put("schema_name", this.schemaName)
                .put("dbLink", this.dbLink)
                .put("field_name", fieldName)
                .put("field_name_text", fieldText)
                .put("py", fieldText == null ? PinyinHelper.getShortPinyin(fieldName) : PinyinHelper.getShortPinyin(fieldText))
                .put("field_type", String.valueOf(fieldType));

        return jo;
    }

    /**
     * Applies the join_analyse flags by field_name, loading the fields first if needed. Names not
     * in the map are ignored.
     */
    public void synchronousFieldsUsability(JSONArray fieldsInfor, String connectionName) throws Exception {
        if (fields == null || fields.isEmpty()) {
            fields = synchronousFieldsInforFromDB();
        }
        int length = fieldsInfor.length();
        for (int i = 0; i < length; i++) {
            JSONObject tmpjo = fieldsInfor.getJSONObject(i);
            setFieldUsability(tmpjo.getString("field_name"), tmpjo.getBoolean("join_analyse"));
        }
    }

    /**
     * Applies field_type codes by field_name. These settings survive only until the next rebuild
     * from metadata.
     */
    public void synchronousFieldsType(JSONArray fieldsInfor, String connectionName) throws Exception {
        if (fields == null || fields.isEmpty()) {
            fields = synchronousFieldsInforFromDB();
        }
        int length = fieldsInfor.length();
        for (int i = 0; i < length; i++) {
            JSONObject tmpjo = fieldsInfor.getJSONObject(i);
            setFieldType(tmpjo.getString("field_name"), tmpjo.getInt("field_type"));
        }
    }

    public String getDBLink() {
        return dbLink;
    }

    /**
     * 比较两张表所保存的字段设置
     */
    public boolean fieldEquals(BIAbstractBusiTable another) {
        // Identity fields must match. The field settings count as equal when either side has not
        // loaded its fields.
        return ComparatorUtils.equals(id, another.id) &&
                ComparatorUtils.equals(connectionName, another.connectionName) &&
                ComparatorUtils.equals(schemaName, another.schemaName) &&
                ComparatorUtils.equals(dbLink, another.dbLink) &&
                (fields.isEmpty() || another.fields.isEmpty() || ComparatorUtils.equals(fields, another.fields));
    }

    /**
     * 判断是否与现有的表重复.
     */
    public boolean tableEquals(BITableKey tableKey) {
        // Compares id with the key's table name and normalises only this side's schema through
        // schemaNullCheck before comparing.
        return ComparatorUtils.equals(id, tableKey.getTableName()) &&
                ComparatorUtils.equals(connectionName, tableKey.getDbName()) &&
                ComparatorUtils.equals(BIAbstractTableDefine.schemaNullCheck(schemaName), tableKey.getSchema()) &&
                ComparatorUtils.equals(dbLink, tableKey.getDBLink());
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("connection_name", this.connectionName).put("table_name", this.tableName).put("md5_table_name", this.id)
                .put("schema_name", this.schemaName).put("dbLink", this.dbLink);

        return jo;
    }

    public abstract boolean isETLTable();

    /**
     * 获取索引表.
     */
    public CubeTable getTableIndex() {
        // Looks up the built cube index by the md5-based table key.
        return CubeIndexManager.getInstance().getTableIndexByPath(new BITableKey(this.connectionName, this.schemaName, getMd5TableName(), this.tableName, dbLink));
    }

    public CubeTable getGeneratingTableIndex() {
        // Same key as getTableIndex, but looked up among the indexes still being generated.
        return GeneratingTableIndexManager.getInstance().getTableIndexByPath(new BITableKey(this.connectionName, this.schemaName, getMd5TableName(), this.tableName, dbLink));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
