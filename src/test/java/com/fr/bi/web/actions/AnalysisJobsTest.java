/*
 * Runs the analysis services end to end against a cube that is built once for the class from four
 * in-memory HSQLDB tables. buildCube registers a data link, puts every table in one package and
 * waits for the cube. Each test then opens its own session with session() and posts widget
 * configurations through call, which hands the request to the service registered for the op. The
 * widget, dimension and target helpers assemble the JSON those services read, and cells reduces
 * the returned HTML to the texts of its cells. Mining tests wait for the cube again after saving,
 * since the saved table is built into it.
 */
package com.fr.bi.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fr.bi.BIStart;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.web.WebRequests;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.HostServer;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analysis jobs (design, widget data, detail rows, mining) on a cube built from one small table:
 * SALES(ID, CITY, KIND, QTY, AMOUNT) with AMOUNT = 2 * QTY + 1; mining on classes reads ITEMS(ID, GRADE, QTY);
 * BIG(N) holds 1 to 101, a second detail page.
 */
public class AnalysisJobsTest {

    /**
     * One folder serves the whole class, because the cube and the configuration made in buildCube
     * live there and every test reads them.
     */
    @ClassRule
    public static TemporaryFolder env = new TemporaryFolder();
    private static Connection db;
    private static HttpSession admin;
    /**
     * JSON prefix that points a statistics element at table SALES of link db, with the field name
     * appended after it. Tests point it at another table by replacing SALES.
     */
    private static final String COLUMN = "\"connection_name\":\"db\",\"table_name\":\"SALES\",\"field_name\":";
    /**
     * Table widget t1 has rows grouped by CITY (dimension type 1) and sums AMOUNT. Several tests
     * reuse it unchanged.
     */
    private static final String TABLE = widget("t1", 0, "[[\"city\"]]", "[[\"amount\"]]", dimension("city", "CITY", 1), target("amount", "AMOUNT"));

    @BeforeClass
    public static void buildCube() throws Exception {
        // The environment must point at the temporary folder before the login and BIStart.init, so
        // what they write lands there.
        WebRequests.useEnv(env.getRoot());
        // This connection stays open for the whole class, which keeps the in-memory database
        // alive. The link registered below opens the same URL and so sees these tables.
        db = DriverManager.getConnection("jdbc:hsqldb:mem:analysis", "SA", "");
        Statement st = db.createStatement();
        st.execute("CREATE TABLE SALES (ID VARCHAR(5), CITY VARCHAR(20), KIND VARCHAR(5), QTY INT, AMOUNT INT)");
        // AMOUNT is 2 * QTY + 1 on every row, so bj sums to 9 + 5 = 14, gz to 7, sh to 19, and the
        // total is 40.
        st.execute("INSERT INTO SALES VALUES ('r1','bj','k1',4,9),('r2','sh','k2',9,19),('r3','bj','k2',2,5),('r4','gz','k1',3,7)");
        st.execute("CREATE TABLE ITEMS (ID VARCHAR(5), GRADE VARCHAR(5), QTY INT, D DATE)");
        st.execute("INSERT INTO ITEMS VALUES ('i1','lo',1,'2020-01-01'),('i2','lo',2,'2020-02-01'),('i3','hi',8,'2021-01-01'),('i4','hi',9,'2021-02-01')");
        st.execute("CREATE TABLE TEAMS (NAME VARCHAR(5), PTS INT)");
        st.execute("INSERT INTO TEAMS VALUES ('x',1),('Aa',2),('BB',3)");
        st.execute("CREATE TABLE BIG (N INT)");
        for (int i = 1; i <= 101; i++) {
            st.execute("INSERT INTO BIG VALUES (" + i + ")");
        }
        // call runs every request in this admin HttpSession, whatever sessionID it also carries.
        admin = WebRequests.login("admin");
        BIStart.init();
        // Registers link db over the same in-memory URL, so the cube reads the tables created
        // above.
        call("fr_bi_configure", null, "cmd", "updata_data_link", "oldName", "", "linkData",
                "{\"name\":\"db\",\"driver\":\"org.hsqldb.jdbc.JDBCDriver\",\"url\":\"jdbc:hsqldb:mem:analysis\",\"user\":\"SA\",\"password\":\"\"}");
        // add_package answers with the new package's name, which the next call needs.
        String pack = call("fr_bi_configure", null, "cmd", "add_package", "group", "g");
        call("fr_bi_configure", null, "cmd", "update_tables_in_package", "option", "addAll", "package_name", pack,
                "tables", "[{\"connection_name\":\"db\",\"tables\":[{\"table_name\":\"SALES\"},{\"table_name\":\"ITEMS\"},{\"table_name\":\"BIG\"},{\"table_name\":\"TEAMS\"}]}]");
        // The build is started here and finished only by the polling in waitForCube.
        call("fr_bi_configure", null, "cmd", "get_cube_generate_statue", "add", "true");
        waitForCube();
    }

    private static void waitForCube() throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 s. It then asserts that no table
        // still waits for an update, so a stalled build fails here rather than in a later
        // assertion.
        for (int i = 0; i < 300 && busy(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, CubeEngineUtils.getNeedUpdateCount());
    }

    @AfterClass
    public static void dropTable() throws Exception {
        db.createStatement().execute("DROP TABLE SALES");
        db.createStatement().execute("DROP TABLE ITEMS");
        db.createStatement().execute("DROP TABLE BIG");
        db.createStatement().execute("DROP TABLE TEAMS");
    }

    @Test
    public void designSavesAReportOfWidgetsOnTheCube() throws Exception {
        String sid = session();
        String report = "{\"widgets\":{\"t1\":" + TABLE + "}}";
        String html = call("fr_bi", sid, "cmd", "bi_report", "config", report, "reportIndex", "0");
        // The rows come out in city order bj, gz, sh with sums 14, 7 and 19, followed by the total
        // row of 40.
        assertEquals("[city, amount, bj, 14.0, gz, 7.0, sh, 19.0, 汇总, 40.0]", cells(html).toString());
        // bi_content must return exactly the HTML that bi_report rendered for the same report
        // index.
        assertEquals(html, call("fr_bi", sid, "cmd", "bi_content", "reportIndex", "0"));

        // The reply is the saved report's numeric id, which get_my_templates must list together
        // with widget t1.
        String id = call("fr_bi_design", sid, "cmd", "module_addbireport", "reportName", "sales", "id", "null", "isMining", "false", "reportConfig", report);
        JSONArray saved = new JSONArray(call("fr_bi_dezi", sid, "cmd", "get_my_templates"));
        assertEquals(1, saved.length());
        assertEquals("sales", saved.getJSONObject(0).getString("name"));
        assertEquals(Long.parseLong(id), saved.getJSONObject(0).getLong("id"));
        assertTrue(saved.getJSONObject(0).getJSONObject("widgets").has("t1"));
        // The capture file is named by the id minus 999 and may appear after the call returns. The
        // loop waits up to 50 × 100 ms for it, and File.length is 0 while the file is missing.
        File capture = new File(env.getRoot(), "resources/screencapture/" + (Long.parseLong(id) - 999) + ".gif");
        for (int i = 0; i < 50 && capture.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(capture.length() > 0);
    }

    @Test
    public void numberDimensionGroupsFromItsMinimumByTheGivenInterval() throws Exception {
        // Replaces the dimension's closing braces to add a number group from 2 to 9 in steps of 1.
        // QTY values 2, 3, 4 and 9 fall into 2到3, 3到4, 4到5 and 8到9 with amounts 5, 7, 9 and 19,
        // and the empty intervals show --.
        String byQty = dimension("qty", "QTY", 0).replace("}}", "},\"group\":{\"group_type\":1,\"min\":2,\"max\":9,\"group_interval\":1}}");
        String table = widget("t3", 0, "[[\"qty\"]]", "[[\"amount\"]]", byQty, target("amount", "AMOUNT"));
        assertEquals("[qty, amount, 2到3, 5.0, 3到4, 7.0, 4到5, 9.0, 5到6, --, 6到7, --, 7到8, --, 8到9, 19.0, 汇总, 40.0]",
                cells(call("fr_bi", session(), "cmd", "bi_widget_setting", "config", table)).toString());
    }

    @Test
    public void widgetsSumByDimensionValueWithinTheControlFilter() throws Exception {
        String sid = session();
        // A sort of type 1 on the dimension gives sh, gz, bj. This chart view (type 2) renders no
        // total row.
        String descending = dimension("city", "CITY", 1).replace("{\"type\":1,", "{\"type\":1,\"sort\":{\"type\":1},");
        String chart = widget("c1", 2, "[[\"city\"]]", "[[\"amount\"]]", descending, target("amount", "AMOUNT"));
        assertEquals("[city, amount, sh, 19.0, gz, 7.0, bj, 14.0]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", chart)).toString());

        // Control f1 is stored in this session, so later widget calls with sid keep only bj and
        // gz, and the total becomes 14 + 7 = 21. Other tests use their own sessions and do not see
        // it.
        call("fr_bi_dezi", sid, "cmd", "set_control_value", "name", "f1", "config", "[{" + COLUMN + "\"CITY\"}]",
                "value", "{\"type\":6,\"value\":[\"bj\",\"gz\"]}");
        assertEquals("[city, amount, bj, 14.0, gz, 7.0, 汇总, 21.0]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", TABLE)).toString());

        // Cross table with city on the rows and kind on the columns. Column k1 gets bj 9 and gz 7,
        // while k2 gets bj 5 and nothing for gz (--).
        String cross = widget("x1", 0, "[[\"city\"],[\"kind\"]]", "[[\"amount\"]]", dimension("city", "CITY", 1) + "," + dimension("kind", "KIND", 1), target("amount", "AMOUNT"));
        assertEquals("[kind, 汇总, k1, k2, city, amount, amount, amount, bj, 14.0, 9.0, 5.0, gz, 7.0, 7.0, --, 汇总, 21.0, 16.0, 5.0]",
                cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", cross)).toString());
        // Frozen with row numbers: the column-dimension row and the target-name row on top, number and city columns on the left.
        String frozen = call("fr_bi", sid, "cmd", "bi_widget_setting", "config", cross.replace("\"view\":{", "\"view\":{\"style\":{\"freeze\":true,\"number\":1},"));
        List<List<String>> quadrants = new ArrayList<List<String>>();
        // Splitting at the ids of the four frozen regions gives five parts, and the first is the
        // HTML before any region. The row-number column shows 1 and 2 beside the cities.
        for (String part : frozen.split("id=\"(lu|ru|ld|rd)\"")) {
            quadrants.add(cells(part));
        }
        assertEquals("[[], [kind, 序号, city], [汇总, k1, k2, amount, amount, amount], [1, bj, 2, gz, , 汇总], [14.0, 9.0, 5.0, 7.0, 7.0, --, 21.0, 16.0, 5.0]]",
                quadrants.toString());
        // The mobile view answers with JSON. top lists the column values, and left gives each
        // row's sums, total first. gz has no k2 sum, so that entry is an empty string.
        JSONObject html = new JSONObject(call("fr_bi", sid, "cmd", "mobile_widget_setting", "config", cross)).getJSONObject("html");
        assertEquals("{\"c\":[{\"n\":\"k1\"},{\"n\":\"k2\"}]}", html.getJSONObject("top").toString());
        assertEquals("{\"s\":[[21],[16],[5]],\"c\":[{\"n\":\"bj\",\"s\":[[14],[9],[5]]},{\"n\":\"gz\",\"s\":[[7],[7],[\"\"]]}]}", html.getJSONObject("left").toString());
    }

    @Test
    public void fieldSearchWithoutAKeywordFindsTheTableAndItsFields() throws Exception {
        // With no keyword, the search returns the one table of the given column. Its fields are
        // split into three strings (ID, CITY, KIND) and two numbers (QTY, AMOUNT).
        JSONObject found = new JSONObject(call("fr_bi_dezi", session(), "cmd", "search_fields_4_detail_tree_widget",
                "table_infor", "{" + COLUMN + "\"CITY\"}"));
        assertEquals(1, found.getJSONArray("tables").length());
        JSONObject fields = found.getJSONArray("fields").getJSONObject(0);
        assertEquals(3, fields.getJSONArray("strings").length());
        assertEquals(2, fields.getJSONArray("numbers").length());
    }

    @Test
    public void aControlValueThatMatchesNoRowLeavesTheWidgetEmpty() throws Exception {
        String sid = session();
        // No city is named nowhere, so only the total row is left, and it shows --.
        call("fr_bi_dezi", sid, "cmd", "set_control_value", "name", "f1", "config", "[{" + COLUMN + "\"CITY\"}]",
                "value", "{\"type\":6,\"value\":[\"nowhere\"]}");
        assertEquals("[city, amount, 汇总, --]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", TABLE)).toString());
    }

    /**
     * The timeout fails the test if kz_check waits instead of answering. Once the cube is built,
     * an empty reply is expected.
     */
    @Test(timeout = 10000)
    public void kzCheckAnswersAtOnceWhenTheCubeIsBuilt() throws Exception {
        assertEquals("", call("fr_bi_dezi", session(), "cmd", "kz_check"));
    }

    @Test
    public void aTableOfFieldsOfTwoTablesIsRefusedWithoutALicence() throws Exception {
        // Only GRADE moves to ITEMS while AMOUNT stays on SALES, so the widget spans two tables.
        // The mobile path refuses this with a JSON error.
        String twoTables = widget("t2", 0, "[[\"grade\"]]", "[[\"amount\"]]", dimension("grade", "GRADE", 1).replace("SALES", "ITEMS"), target("amount", "AMOUNT"));
        assertEquals("{\"error\":\"您当前许可文件只支持分析一张表中的数据\"}", call("fr_bi", session(), "cmd", "mobile_widget_setting", "config", twoTables));
    }

    @Test
    public void aCrossTableOfFieldsOfTwoTablesTellsOfTheLicence() throws Exception {
        String cross = widget("x2", 0, "[[\"grade\"],[\"kind\"]]", "[[\"amount\"]]",
                dimension("grade", "GRADE", 1).replace("SALES", "ITEMS") + "," + dimension("kind", "KIND", 1), target("amount", "AMOUNT"));
        // The desktop path gives the same refusal as plain text, prefixed no_registeration:.
        assertEquals("no_registeration:您当前许可文件只支持分析一张表中的数据", call("fr_bi", session(), "cmd", "bi_widget_setting", "config", cross));
    }

    @Test
    public void customSortKeepsEveryValueItDoesNotList() throws Exception {
        // The custom sort (type 2) lists only x. The values it leaves out, Aa and BB, must still
        // appear after it.
        String custom = dimension("name", "NAME", 1).replace("{\"type\":1,", "{\"type\":1,\"sort\":{\"type\":2,\"details\":[\"x\"]},");
        String table = widget("t3", 0, "[[\"name\"]]", "[[\"pts\"]]", custom, target("pts", "PTS")).replace("SALES", "TEAMS");
        assertEquals("[name, pts, x, 1.0, Aa, 2.0, BB, 3.0, 汇总, 6.0]", cells(call("fr_bi", session(), "cmd", "bi_widget_setting", "config", table)).toString());
    }

    @Test
    public void detailWidgetListsTheRowsOfItsTable() throws Exception {
        String sid = session();
        // The detail view (type 8) has no targets and lists the rows unsummed in table order.
        // amount uses dimension type 0, so its values print as numbers.
        String detail = widget("d1", 8, "[[\"city\",\"amount\"]]", "[]", dimension("city", "CITY", 1) + "," + dimension("amount", "AMOUNT", 0), "");
        assertEquals("[city, amount, bj, 9.0, sh, 19.0, bj, 5.0, gz, 7.0]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", detail)).toString());
        // Four rows fit on one page, and the reply reports that loading has finished.
        assertEquals("{\"totalPages\":1,\"totalRows\":4,\"isFinished\":true}", call("fr_bi_dezi", sid, "cmd", "get_detail_rows_pages", "widgetName", "d1"));
    }

    @Test
    public void detailWidgetShowsThePageItsConfigAsksFor() throws Exception {
        // The config asks for page 2, which for BIG holds only the value 101.
        String detail = widget("d3", 8, "[[\"n\"]]", "[]", dimension("n", "N", 0), "").replace("SALES", "BIG").replace("\"view\"", "\"page\":2,\"view\"");
        assertEquals("[n, 101.0]", cells(call("fr_bi", session(), "cmd", "bi_widget_setting", "config", detail)).toString());
    }

    @Test
    public void detailWidgetOfAllRowsIsEmptyWhenTheControlMatchesNoRow() throws Exception {
        String sid = session();
        call("fr_bi_dezi", sid, "cmd", "set_control_value", "name", "f1", "config", "[{" + COLUMN + "\"CITY\"}]",
                "value", "{\"type\":6,\"value\":[\"nowhere\"]}");
        // page 0 asks for all rows. With the control matching nothing, only the header cell
        // remains.
        String detail = widget("d4", 8, "[[\"city\"]]", "[]", dimension("city", "CITY", 1), "").replace("\"view\"", "\"page\":0,\"view\"");
        assertEquals("[city]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", detail)).toString());
    }

    @Test
    public void detailWidgetDrilledFromAnUngroupedNumberDimensionListsTheRowsOfThatValue() throws Exception {
        String sid = session();
        String byQty = widget("t4", 0, "[[\"qty\"]]", "[[\"amount\"]]", dimension("qty", "QTY", 0), target("amount", "AMOUNT"));
        // t4 is saved in report 0, so the detail widget below can drill from it by name.
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"t4\":" + byQty + "}}", "reportIndex", "0");
        String detail = widget("d5", 8, "[[\"city\"]]", "[]", dimension("city", "CITY", 1), "")
                .replace("\"view\"", "\"drill_target\":[{\"widget_name\":\"t4\",\"widget_value\":[{\"name\":\"qty\",\"value\":9}]}],\"view\"");
        assertEquals("[city, sh]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", detail)).toString());
        // The same drill in its other shape names a target and gives the values as an object, and
        // it must select the same row.
        String fromTarget = detail.replace("\"widget_value\":[{\"name\":\"qty\",\"value\":9}]", "\"target_name\":\"amount\",\"widget_value\":{\"qty\":9}");
        assertEquals("[city, sh]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", fromTarget)).toString());
    }

    @Test
    public void detailWidgetDrilledFromTheOtherGroupListsTheRowsFoldedIntoIt() throws Exception {
        String sid = session();
        // Groups bj as north and folds every other city into a group named other, so other sums 19
        // + 7 = 26.
        String grouped = dimension("city", "CITY", 1).replace("}}", "},\"group\":{\"details\":[{\"group_name\":\"north\",\"group_details\":[\"bj\"]}],"
                + "\"ungroup2Other\":1,\"ungroup2OtherName\":\"other\"}}");
        String table = widget("t5", 0, "[[\"city\"]]", "[[\"amount\"]]", grouped, target("amount", "AMOUNT"));
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"t5\":" + table + "}}", "reportIndex", "0");
        assertEquals("[city, amount, north, 14.0, other, 26.0, 汇总, 40.0]", cells(call("fr_bi", sid, "cmd", "bi_content", "reportIndex", "0")).toString());
        String detail = widget("d6", 8, "[[\"amount\"]]", "[]", dimension("amount", "AMOUNT", 0), "")
                .replace("\"view\"", "\"drill_target\":[{\"widget_name\":\"t5\",\"widget_value\":[{\"name\":\"city\",\"value\":\"other\"}]}],\"view\"");
        // Drilling on other lists the AMOUNTs of sh and gz, 19 and 7, in table order.
        assertEquals("[amount, 19.0, 7.0]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", detail)).toString());
    }

    @Test
    public void aDateInPeriodConditionWithoutItsPeriodKeepsEveryRow() throws Exception {
        // A type-6 condition that carries only its statistics element sets no period, so the sums
        // must match the unfiltered table.
        String condition = "\"conditions\":{\"type\":6,\"statistics_element\":{" + COLUMN + "\"CITY\",\"field_type\":2}},";
        String table = TABLE.replace("\"amount\":{", "\"amount\":{" + condition);
        assertEquals("[city, amount, bj, 14.0, gz, 7.0, sh, 19.0, 汇总, 40.0]", cells(call("fr_bi", session(), "cmd", "bi_widget_setting", "config", table)).toString());
    }

    @Test
    public void miningFitsTheTargetAndPredictsNewRows() throws Exception {
        String sid = session();
        // Each row is one ID (group type 0), with QTY and AMOUNT as targets.
        String mining = widget("挖掘数据预览", 0, "[[\"id\"]]", "[[\"qty\",\"amount\"]]",
                dimension("id", "ID", 1).replace("}}", "},\"group\":{\"type\":0}}"), target("qty", "QTY") + "," + target("amount", "AMOUNT"));
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"挖掘数据预览\":" + mining + "}}", "reportIndex", "0");
        // The prediction below feeds 10 as the middle input and gets 21 for r1, which matches
        // AMOUNT = 2 * 10 + 1.
        call("fr_bi_dezi", sid, "cmd", "preview_mining", "paras", "1,0", "attrUse", "0,0,1");
        call("fr_bi_dezi", sid, "cmd", "save_mining", "tableName", "m1", "nodeID", "null");
        call("fr_bi_dezi", sid, "cmd", "predict_target", "causesInput", "0,10,0", "tableName", "m1");
        assertEquals("r1 21.0 10.0 ;", call("fr_bi_dezi", sid, "cmd", "get_prediction_rows"));
        // The saved mining table is built into the cube, so the test waits before looking for its
        // package.
        waitForCube();
        assertTrue(call("fr_bi_dezi", sid, "cmd", "get_accessable_packages").contains("\"数据挖掘业务包\""));
    }

    @Test
    public void miningClassifiesByATreeAndPredictsTheClassOfNewRows() throws Exception {
        // C4.5 on ITEMS: qty 1 and 2 are lo, 8 and 9 are hi, so the tree splits at qty <= 2.
        String sid = session();
        String grouped = "},\"group\":{\"type\":0}}";
        String mining = widget("挖掘数据预览", 0, "[[\"id\",\"grade\"]]", "[[\"qty\"]]", dimension("id", "ID", 1).replace("}}", grouped) + ","
                + dimension("grade", "GRADE", 1).replace("}}", grouped), target("qty", "QTY")).replace("SALES", "ITEMS");
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"挖掘数据预览\":" + mining + "}}", "reportIndex", "0");
        call("fr_bi_dezi", sid, "cmd", "preview_mining", "paras", "0,0", "attrUse", "0,1,0");
        call("fr_bi_dezi", sid, "cmd", "save_mining", "tableName", "m2", "nodeID", "null");
        // the split qty <= 2 labels QTY, though the tree puts the class GRADE after it
        assertEquals("[number_attr, <=2.0, >2.0]", BIDataSourceManager.getInstance().getMiningTable("m2").getStream().getAttrValues()[2].toString());
        call("fr_bi_dezi", sid, "cmd", "predict_target", "causesInput", "0,0,9", "tableName", "m2");
        call("fr_bi_dezi", sid, "cmd", "predict_target", "causesInput", "0,0,1", "tableName", "m2");
        // Inputs 9 and 1 fall on either side of the split qty <= 2 and so give hi and lo. Both
        // prediction rows carry the first ID, i1.
        assertEquals("hi i1 9.0 ;lo i1 1.0 ;", call("fr_bi_dezi", sid, "cmd", "get_prediction_rows"));
        waitForCube();
        // Reads the saved table m2 under the mining connection name. Its prediction column lists
        // lo, lo, hi, hi for the four ITEMS rows.
        String detail = widget("d2", 8, "[[\"p\"]]", "[]", dimension("p", "grade_Prediction", 1), "")
                .replace("\"db\",\"table_name\":\"SALES\"", "\"__FR_BI_MINING__\",\"table_name\":\"m2\"");
        assertEquals("[p, lo, lo, hi, hi]", cells(call("fr_bi", sid, "cmd", "bi_widget_setting", "config", detail)).toString());
    }

    @Test
    public void miningTableOfAnUngroupedDimensionIsReadAgainAfterItIsSaved() throws Exception {
        String sid = session();
        String mining = widget("挖掘数据预览", 0, "[[\"id\"]]", "[[\"qty\",\"amount\"]]", dimension("id", "ID", 1), target("qty", "QTY") + "," + target("amount", "AMOUNT"));
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"挖掘数据预览\":" + mining + "}}", "reportIndex", "0");
        call("fr_bi_dezi", sid, "cmd", "preview_mining", "paras", "1,0", "attrUse", "0,0,1");
        call("fr_bi_dezi", sid, "cmd", "save_mining", "tableName", "m3", "nodeID", "null");
        waitForCube();
        BIDataSourceManager.envChanged(); // read again from bi_datasource.xml, as at the next start
        assertTrue(BIDataSourceManager.getInstance().getMiningTable("m3") != null);
    }

    @Test
    public void miningTableOfADateDimensionKeepsItsFieldWhenItIsReadAgain() throws Exception {
        String sid = session();
        // The date column D is used with type 3. After reloading, the saved dimension must still
        // name field D.
        String mining = widget("挖掘数据预览", 0, "[[\"D\"]]", "[[\"qty\"]]", dimension("D", "D", 3), target("qty", "QTY")).replace("SALES", "ITEMS");
        call("fr_bi", sid, "cmd", "bi_report", "config", "{\"widgets\":{\"挖掘数据预览\":" + mining + "}}", "reportIndex", "0");
        call("fr_bi_dezi", sid, "cmd", "preview_mining", "paras", "1,0", "attrUse", "0,1");
        call("fr_bi_dezi", sid, "cmd", "save_mining", "tableName", "m4", "nodeID", "null");
        waitForCube();
        BIDataSourceManager.envChanged();
        assertEquals("D", BIDataSourceManager.getInstance().getMiningTable("m4").getDimensions()[0].getColumn().getFieldName());
    }

    private static boolean busy() {
        SingleCubeManager manager = SingleCubeManager.getInstance();
        // The cube counts as busy while tables wait for an update, a task is generating, or a
        // check or full task is pending.
        return CubeEngineUtils.getNeedUpdateCount() > 0 || manager.getGeneratingTask() != null || manager.hasCheckTask() || manager.hasAllTask();
    }

    private static String session() throws Exception {
        // Logs in through the third-party op and returns a new session id, so session-bound
        // controls stay within one test.
        return new JSONObject(call("fr_bi_third", null, "cmd", "create_session", "fsusername", "admin", "fspassword", "admin")).getString("sessionID");
    }

    private static String call(String op, String sid, String... nameValues) throws Exception {
        // Appends sessionID and the given sid to the name/value pairs. sid may be null, as it is
        // for the configuration calls.
        String[] params = java.util.Arrays.copyOf(nameValues, nameValues.length + 2);
        params[nameValues.length] = "sessionID";
        params[nameValues.length + 1] = sid;
        StringWriter out = new StringWriter();
        HostServer.getService(op).process(WebRequests.request(admin, params), WebRequests.response(out), op, sid);
        return out.toString();
    }

    private static String widget(String name, int type, String dimensions, String targets, String dims, String tars) {
        // Bounds are fixed at 300 × 200. dims and tars are comma-joined entries made by dimension
        // and target.
        return "{\"name\":\"" + name + "\",\"bounds\":{\"x\":0,\"y\":0,\"w\":300,\"h\":200},\"view\":{\"type\":" + type
                + ",\"groups_of_dimensions\":" + dimensions + ",\"groups_of_targets\":" + targets + "},"
                + "\"dimensions\":{" + dims + "},\"targets\":{" + tars + "}}";
    }

    private static String dimension(String name, String field, int type) {
        // type is written both as the dimension's type and as the field_type of its statistics
        // element.
        return "\"" + name + "\":{\"type\":" + type + ",\"statistics_element\":{" + COLUMN + "\"" + field + "\",\"field_type\":" + type + "}}";
    }

    private static String target(String name, String field) {
        // Every target made here sums its field and uses field type 0.
        return "\"" + name + "\":{\"summary_type\":\"sum\",\"statistics_element\":{" + COLUMN + "\"" + field + "\",\"field_type\":0}}";
    }

    /**
     * The texts of the table cells, in document order.
     */
    private static List<String> cells(String html) {
        List<String> list = new ArrayList<String>();
        // Only cells holding plain text match, so a cell with nested tags is skipped.
        Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(html);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }
}
