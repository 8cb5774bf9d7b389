/*
 * Runs configure commands end to end as a logged-in user over an in-memory HSQLDB database holding
 * CUSTOMER and ORDERS. setUp points the env at a fresh temporary folder, creates and fills the
 * tables, logs anna in and adds the data link shop, which every JSON from table() refers to. Tests
 * call reloadEnv before reading back what they saved, so the checks cover the stored settings.
 * Cube builds start through get_cube_generate_statue with add=true and are polled through
 * get_cube_log. tearDown shuts the database down, since the same in-memory name is reused in every
 * test.
 */
package com.fr.bi.web.action2;

import static org.junit.Assert.assertEquals;

import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.cube.engine.AllTask;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.web.WebRequests;
import com.fr.bi.web.action3.FieldValuesAction;
import com.fr.general.GeneralContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configure jobs on packages, ETL tables and cube tasks, called through the configure service
 * by a logged-in user, over a database with customers and their orders.
 */
public class ConfigureJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection db;
    private HttpSession anna;

    /**
     * Reads the anna field on each call, so once anna is reassigned to another login, later calls
     * run as that user.
     */
    private String call(String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        new BIConfigureService().process(WebRequests.request(anna, nameValues), WebRequests.response(out), "fr_bi_configure", null);
        return out.toString();
    }

    @Before
    public void setUp() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        // The shop link uses this same URL, so the service's own connections reach these tables in
        // memory.
        db = DriverManager.getConnection("jdbc:hsqldb:mem:confjobs", "SA", "");
        Statement s = db.createStatement();
        s.execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, REGION VARCHAR(20))");
        s.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMER(ID), QUARTER VARCHAR(2), AMOUNT INT, SOLD DATE)");
        // The table and column comments are what translation with source DB turns into 客户 and 地区.
        s.execute("COMMENT ON TABLE CUSTOMER IS '客户'");
        s.execute("COMMENT ON COLUMN CUSTOMER.REGION IS '地区'");
        s.execute("INSERT INTO CUSTOMER VALUES (1,'north'),(2,'south')");
        // Two customers with one order per quarter each; the pivot expects Q1 and Q2 amounts of 10
        // and 5 for customer 1, and 20 and 7 for customer 2.
        s.execute("INSERT INTO ORDERS VALUES (1,1,'Q1',10,'2020-01-05'),(2,2,'Q1',20,'2020-01-06'),(3,1,'Q2',5,'2020-04-07'),(4,2,'Q2',7,'2020-04-08')");
        anna = WebRequests.login("anna");
        // An empty oldName adds a new link rather than renaming one.
        call("cmd", "updata_data_link", "oldName", "", "linkData",
                "{\"name\":\"shop\",\"driver\":\"org.hsqldb.jdbc.JDBCDriver\",\"url\":\"jdbc:hsqldb:mem:confjobs\",\"user\":\"SA\",\"password\":\"\"}");
    }

    @After
    public void tearDown() throws Exception {
        // SHUTDOWN drops the in-memory database, so the next setUp's CREATE TABLE statements don't
        // hit existing tables.
        db.createStatement().execute("SHUTDOWN");
    }

    private static void reloadEnv() {
        // Signals an env change to each of the three managers; tests run it before reading
        // settings back.
        BIConnectionManager.envChanged();
        BIDataSourceManager.envChanged();
        BIBusiPackManager.envChanged();
    }

    private static String table(String name) {
        // md5_table_name is set to the plain table name, so commands keyed by it can take names
        // like ORDERS.
        return "{\"connection_name\":\"shop\",\"schema_name\":\"PUBLIC\",\"table_name\":\"" + name + "\",\"md5_table_name\":\"" + name + "\"}";
    }

    /**
     * Polls at most 100 times, 100 ms apart, about 10 seconds in all; if cube_end never shows it
     * returns quietly and the asserts that follow fail.
     */
    private void waitForCubeEnd() throws Exception {
        for (int i = 0; i < 100 && !call("cmd", "get_cube_log").contains("cube_end"); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void packageTablesRelationTranslationsAndAuthorityAreKept() throws Exception {
        // add_package returns the new package's name, which the next call replaces with sales.
        String pack = call("cmd", "add_package", "group", "shop");
        call("cmd", "update_tables_in_package", "option", "generate", "package_name", pack, "new_package_name", "sales");
        // Compared later as exact text, so the stored JSON must keep this order and spacing.
        String groups = "[{\"title\":\"east\",\"content\":[\"sales\"]},{\"title\":\"shop\",\"content\":[]}]";
        call("cmd", "update_package_group", "group", groups);
        assertEquals("ok", call("cmd", "update_tables_in_package", "option", "addAll", "package_name", "sales",
                "tables", "[{\"connection_name\":\"shop\",\"tables\":[" + table("CUSTOMER") + "," + table("ORDERS") + "]}]"));
        // ORDERS has one foreign key, CUSTOMER_ID to CUSTOMER.ID, hence one imported relation.
        assertEquals("{\"import_table_relation_count\":1}", call("cmd", "import_db_table_connection", "tables", "[" + table("ORDERS") + "]"));
        // With source DB only the database comments count: one table name and one field name, both
        // on CUSTOMER.
        assertEquals("{\"translated_table_name_count\":1,\"translated_field_name_count\":1}",
                call("cmd", "fetch_emb_connection_translater", "specified_source", "DB", "tables", "[" + table("CUSTOMER") + "]"));
        // translations kept in two server data sets of the database: the client is asked which source to take
        Statement s = db.createStatement();
        s.execute("CREATE TABLE TT (CONNECTION_NAME VARCHAR(9), SCHEMA_NAME VARCHAR(9), TABLE_NAME VARCHAR(9), TRANSLATED_TABLE_NAME VARCHAR(9))");
        s.execute("CREATE TABLE TF (CONNECTION_NAME VARCHAR(9), SCHEMA_NAME VARCHAR(9), TABLE_NAME VARCHAR(9), FIELD_NAME VARCHAR(9), TRANSLATED_FIELD_NAME VARCHAR(9))");
        s.execute("INSERT INTO TT VALUES ('shop','PUBLIC','ORDERS','订单')");
        s.execute("INSERT INTO TF VALUES ('shop','PUBLIC','ORDERS','AMOUNT','金额')");
        call("cmd", "add_server_link", "dataLinkName", "shop", "name", "__bi_translated_table_names__", "query", "SELECT * FROM TT");
        call("cmd", "add_server_link", "dataLinkName", "shop", "name", "__bi_translated_field_names__", "query", "SELECT * FROM TF");
        assertEquals("ask4SpecifiedSource", call("cmd", "fetch_emb_connection_translater", "tables", "[" + table("ORDERS") + "]"));
        // Choosing TABLEDATA takes translations from TT and TF, which give ORDERS 订单 and AMOUNT
        // 金额, as read back below.
        call("cmd", "fetch_emb_connection_translater", "specified_source", "TABLEDATA");
        // The authority JSON is read back after reloadEnv as identical text.
        call("cmd", "save_package_authority", "packageName", "sales", "authorityJsonString", "[{\"type\":0,\"role_id\":3,\"filter\":{}}]");
        JSONObject orderFields = new JSONObject(call("cmd", "get_fields_4_relation_in_table", "package_name", "sales",
                "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "ORDERS")).getJSONObject("fields");
        // Group 0 holds three fields, matching ORDERS's three INT columns, and group 1 starts with
        // QUARTER.
        assertEquals(3, orderFields.getJSONArray("0").length());
        assertEquals("QUARTER", orderFields.getJSONArray("1").getJSONObject(0).getString("field_name"));

        reloadEnv();
        assertEquals(groups, call("cmd", "get_business_package_group"));
        assertEquals("[{\"type\":0,\"role_id\":3,\"filter\":{}}]",
                new JSONObject(call("cmd", "get_package_authority", "packageName", "sales")).getJSONArray("authority").toString());
        JSONObject customer = new JSONObject(call("cmd", "get_fields_in_table", "package_name", "sales",
                "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "CUSTOMER"));
        assertEquals("客户", customer.getString("table_name_text"));
        // CUSTOMER's field 0 is ID, whose primary_key list names the ORDERS column that references
        // it.
        JSONObject id = customer.getJSONArray("fields").getJSONObject(0);
        JSONObject foreign = id.getJSONArray("primary_key").getJSONObject(0);
        assertEquals("ORDERS.CUSTOMER_ID", foreign.getString("table_name") + "." + foreign.getString("field_name"));
        assertEquals("地区", customer.getJSONArray("fields").getJSONObject(1).getString("field_name_text"));

        JSONObject orders = new JSONObject(call("cmd", "get_fields_in_table", "package_name", "sales",
                "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "ORDERS"));
        assertEquals("订单", orders.getString("table_name_text"));
        // Index 3 is AMOUNT in ORDERS's column order.
        assertEquals("金额", orders.getJSONArray("fields").getJSONObject(3).getString("field_name_text"));

        call("cmd", "remove_table_from_business_package", "package_name", "sales", "connection_name", "shop",
                "schema_name", "PUBLIC", "md5_table_name", "ORDERS");
        // the removal queues a single table update; let it end before the env goes
        waitForCubeEnd();
        // Only CUSTOMER remains in the package.
        JSONArray tables = new JSONObject(call("cmd", "get_brief_tables_of_one_package", "package_name", "sales")).getJSONArray("tables");
        assertEquals(1, tables.length());
        assertEquals("CUSTOMER", tables.getJSONObject(0).getString("table_name"));

        String info = "{\"connection_name\":\"shop\",\"schema_name\":\"PUBLIC\",\"md5_table_name\":\"CUSTOMER\",\"table_name\":\"CUSTOMER\",\"field_name\":\"REGION\"}";
        call("cmd", "set_login_info", "info", info);
        reloadEnv();
        // Reassigning anna to an admin session makes the remaining calls run as admin, who reads
        // the login info anna saved.
        anna = WebRequests.login("admin");
        assertEquals(new JSONObject(info).toString(), call("cmd", "get_login_info"));
        call("cmd", "remove_package", "package_names", "[\"sales\"]");
        reloadEnv();
        // Removing the package empties the east group's content but keeps both groups.
        assertEquals("[{\"title\":\"east\",\"content\":[]},{\"title\":\"shop\",\"content\":[]}]", call("cmd", "get_business_package_group"));
        assertEquals("[]", call("cmd", "get_all_business_packages"));
    }

    @Test
    public void reportIdLinksAreKept() throws Exception {
        // Two links share the first three arguments; after reloadEnv both targets, 2 and 3, come
        // back as one set.
        BIConnectionManager.getInstance().addIDLink(-999, -999, 1, 2);
        BIConnectionManager.getInstance().addIDLink(-999, -999, 1, 3);
        reloadEnv();
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 3L)), BIConnectionManager.getInstance().getNewID(-999, -999, 1));
    }

    @Test
    public void etlTablePivotsOrdersByQuarter() throws Exception {
        // Pivot settings: group rows by CUSTOMER_ID, take QUARTER's values Q1 and Q2, and spread
        // AMOUNT across them.
        String etl = "{\"table_name\":\"pivot\",\"target_table\":" + table("ORDERS") + ",\"group_name\":\"CUSTOMER_ID\",\"lc_name\":\"QUARTER\","
                + "\"lc_values\":[[\"Q1\",\"\"],[\"Q2\",\"\"]],\"columns\":[[\"AMOUNT\",\"\"]]}";
        call("cmd", "add_etl_table", "table", etl);
        JSONArray etls = new JSONArray(call("cmd", "get_etl_table"));
        assertEquals(1, etls.length());
        // the ETL table of a package transforms rows to columns with the settings of the one added, keeping the date of each group's first row
        String etlTable = "{\"table_name\":\"pivot\",\"tables\":[" + table("ORDERS") + "],\"etl\":[{\"etl_type\":\"BITableColumnRowTransOprator\","
                + "\"etl_value\":" + etls.getJSONObject(0) + "}]}";
        String pack = call("cmd", "add_package", "group", "shop");
        call("cmd", "update_tables_in_package", "option", "addAll", "package_name", pack,
                "tables", "[{\"connection_name\":\"__FR_BI_ETL__\",\"tables\":[" + etlTable + "]}]");
        call("cmd", "get_cube_generate_statue", "add", "true");
        waitForCubeEnd();
        JSONObject log = new JSONObject(call("cmd", "get_cube_log"));
        assertEquals(0, log.getJSONArray("errors").length());
        // Four columns: CUSTOMER_ID, SOLD, Q1-AMOUNT and Q2-AMOUNT, matching the preview's field
        // names.
        assertEquals(4, log.getJSONArray("tables").getJSONObject(0).getJSONArray("columns").length());
        // substring(1) drops the opening brace, so the connection name is put in front of the ETL
        // table's own fields.
        JSONObject preview = new JSONObject(call("cmd", "get_preview_table_conf", "table", "{\"connection_name\":\"__FR_BI_ETL__\"," + etlTable.substring(1)));
        assertEquals("[\"CUSTOMER_ID\",\"SOLD\",\"Q1-AMOUNT\",\"Q2-AMOUNT\"]", preview.getJSONArray("field_names").toString());
        // Customer 1 gets Q1 10 and Q2 5 with the SOLD of its first row; customer 2 gets 20 and 7.
        assertEquals("[[1,\"2020年01月05日\",10,5],[2,\"2020年01月06日\",20,7]]", preview.getJSONArray("data").toString());
        // the build's log is kept in bi_log.log and read back with the env
        GeneralContext.fireEnvChanged();
        assertEquals(log.getJSONArray("tables").toString(), new JSONObject(call("cmd", "get_cube_log")).getJSONArray("tables").toString());

        // Removing by name empties the ETL list.
        call("cmd", "remove_etl_table", "name", "pivot");
        assertEquals("[]", call("cmd", "get_etl_table"));
    }

    /**
     * Builds the cube of an ETL table "doubled": ORDERS with a formula column DOUBLED, the given column * 2.
     */
    private void buildDoubled(String column) throws Exception {
        // The expression alternates parts: isBlock true marks the column reference, false the
        // literal text *2.
        String etlTable = "{\"table_name\":\"doubled\",\"tables\":[" + table("ORDERS") + "],\"etl\":[{\"etl_type\":\"BIFieldFormularOprator\","
                + "\"etl_value\":{\"field_name\":\"DOUBLED\",\"field_type\":0,\"column_size\":10,"
                + "\"expression\":[{\"isBlock\":true,\"value\":\"" + column + "\"},{\"isBlock\":false,\"value\":\"*2\"}]}}]}";
        String pack = call("cmd", "add_package", "group", "shop");
        call("cmd", "update_tables_in_package", "option", "addAll", "package_name", pack,
                "tables", "[{\"connection_name\":\"__FR_BI_ETL__\",\"tables\":[" + etlTable + "]}]");
        // Starts the build; buildDoubled returns only after waitForCubeEnd.
        call("cmd", "get_cube_generate_statue", "add", "true");
        waitForCubeEnd();
    }

    @Test
    public void etlFormulaOnAColumnTheTableLacksStillBuilds() throws Exception {
        // the formula names PRICE, which ORDERS lacks: the table is built all the same
        buildDoubled("PRICE");
        assertEquals(0, new JSONObject(call("cmd", "get_cube_log")).getJSONArray("errors").length());
    }

    @Test
    public void fieldValuesOfAnEtlTableAreThoseOfTheFieldAsked() throws Exception {
        buildDoubled("AMOUNT");
        StringWriter out = new StringWriter();
        // QUARTER is asked of the ETL table doubled; its four ORDERS rows hold two distinct
        // quarters, which come back in either order, hence the set compare.
        new FieldValuesAction().actionCMD(WebRequests.request(anna, "fromDBSource", "true",
                "field_ob", "{\"connection_name\":\"__FR_BI_ETL__\",\"table_name\":\"doubled\",\"field_name\":\"QUARTER\"}"), WebRequests.response(out), null);
        JSONArray values = new JSONArray(out.toString());
        assertEquals(2, values.length());
        assertEquals(new HashSet<Object>(Arrays.asList("Q1", "Q2")), new HashSet<Object>(Arrays.asList(values.get(0), values.get(1))));
    }

    @Test
    public void etlTableNamedWithoutContentDoesNotStopTheCube() throws Exception {
        String pack = call("cmd", "add_package", "group", "shop");
        call("cmd", "update_tables_in_package", "option", "addAll", "package_name", pack,
                "tables", "[{\"connection_name\":\"__FR_BI_ETL__\",\"tables\":[{\"table_name\":\"pivot\"}]}]");
        call("cmd", "get_cube_generate_statue", "add", "true");
        waitForCubeEnd();
        // Read after the wait, which ends either on cube_end or after about 10 seconds.
        assertEquals("{\"status\":false}", call("cmd", "check_cube_status"));
    }

    @Test
    public void aCubePathTheCubeCannotMoveToLeavesTheCubeWhereItIs() throws Exception {
        String pack = call("cmd", "add_package", "group", "shop");
        call("cmd", "update_tables_in_package", "option", "addAll", "package_name", pack,
                "tables", "[{\"connection_name\":\"shop\",\"tables\":[" + table("CUSTOMER") + "]}]");
        call("cmd", "get_cube_generate_statue", "add", "true");
        waitForCubeEnd();
        String cubes = call("cmd", "get_cube_path");
        // newFile makes a regular file, so no folder can be made beneath it, and the reported cube
        // path stays the same.
        call("cmd", "set_cube_path", "fileName", new File(folder.newFile("file"), "cube").getPath());
        assertEquals(cubes, call("cmd", "get_cube_path"));
    }

    @Test
    public void cubePathScheduleAndQueuedTasks() throws Exception {
        // By default the cube path is cubes under the env folder.
        assertEquals(new File(folder.getRoot(), "cubes").getPath(), call("cmd", "get_cube_path"));
        String path = new File(folder.getRoot(), "cube2").getPath();
        call("cmd", "set_cube_path", "fileName", path);
        String frequency = "[{\"updatehour\":3,\"frequency\":2}]";
        // Setting the frequency answers with the stored value itself.
        assertEquals(frequency, call("cmd", "get_and_modify_cube_update_time_action", "frequency", frequency));
        String action = "{\"table\":" + table("ORDERS") + ",\"update_type\":1,\"update_schedule\":1,\"add_sql\":\"SELECT * FROM ORDERS WHERE ID > 4\","
                + "\"frequency\":[{\"updatehour\":22,\"frequency\":0}]}";
        call("cmd", "set_single_table_update_action", "config", action);

        reloadEnv();
        assertEquals(path, call("cmd", "get_cube_path"));
        assertEquals(frequency, call("cmd", "get_and_modify_cube_update_time_action"));
        // The update action is stored per table and found again by the same table JSON after
        // reloadEnv.
        JSONObject read = new JSONObject(call("cmd", "get_single_table_update_action", "table", table("ORDERS")));
        assertEquals(1, read.getInt("update_type"));
        assertEquals("SELECT * FROM ORDERS WHERE ID > 4", read.getString("add_sql"));
        assertEquals("[{\"updatehour\":22,\"frequency\":0}]", read.getJSONArray("frequency").toString());

        // a cube path that cannot be made holds the tasks in the queue, where they can be removed
        call("cmd", "set_cube_path", "fileName", new File(folder.newFile("file"), "cube").getPath());
        AllTask task = new AllTask();
        SingleCubeManager.getInstance().addTask(task);
        // With the task held in the queue the status type is 0, and it becomes 1 once the task is
        // removed.
        assertEquals("{\"type\":0}", call("cmd", "get_cube_generate_statue"));
        // get_cube_tasks lists it with the id to remove it by
        JSONArray waiting = new JSONObject(call("cmd", "get_cube_tasks")).getJSONArray("waiting");
        // The waiting list holds exactly the task's own createJSON, which carries the id used for
        // removal.
        assertEquals("[" + task.createJSON() + "]", waiting.toString());
        call("cmd", "remove_cube_task_by_id", "id", waiting.getJSONObject(0).getString("id"));
        assertEquals("{\"type\":1}", call("cmd", "get_cube_generate_statue"));
        // Restores the working cube path.
        call("cmd", "set_cube_path", "fileName", path);
    }
}
