package com.fr.bi.web.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.web.WebRequests;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configure jobs on packages, ETL tables and cube tasks, called through the configure service.
 */
public class ConfigureJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection db;
    private HttpSession anna;

    private String call(String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        new BIConfigureService().process(WebRequests.request(anna, nameValues), WebRequests.response(out), "fr_bi_configure", null);
        return out.toString();
    }

    @Before
    public void setUp() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        // no command of the module makes a business package: the env file holds an empty one
        Files.write(new File(folder.getRoot(), "resources/bi_busipack.xml").toPath(),
                "<BIBusiPackManager><lastest><BIBusiPack name=\"sales\"/></lastest></BIBusiPackManager>".getBytes("UTF-8"));
        reload();
        db = DriverManager.getConnection("jdbc:hsqldb:mem:confjobs", "SA", "");
        Statement s = db.createStatement();
        s.execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, REGION VARCHAR(20))");
        s.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMER(ID), AMOUNT INT)");
        s.execute("COMMENT ON TABLE CUSTOMER IS '客户'");
        s.execute("COMMENT ON COLUMN CUSTOMER.REGION IS '地区'");
        s.execute("INSERT INTO CUSTOMER VALUES (1,'north'),(2,'south')");
        s.execute("INSERT INTO ORDERS VALUES (1,1,10),(2,2,20),(3,1,5),(4,2,7)");
        anna = WebRequests.login("anna");
        call("cmd", "updata_data_link", "oldName", "", "linkData",
                "{\"name\":\"shop\",\"driver\":\"org.hsqldb.jdbc.JDBCDriver\",\"url\":\"jdbc:hsqldb:mem:confjobs\",\"user\":\"SA\",\"password\":\"\"}");
    }

    @After
    public void tearDown() throws Exception {
        db.createStatement().execute("SHUTDOWN");
    }

    private static void reload() {
        BIConnectionManager.envChanged();
        BIDataSourceManager.envChanged();
        BIBusiPackManager.envChanged();
    }

    private static String table(String name) {
        return "{\"connection_name\":\"shop\",\"schema_name\":\"PUBLIC\",\"table_name\":\"" + name + "\"}";
    }

    @Test
    public void packageTablesRelationsTranslationsAndAuthority() throws Exception {
        call("cmd", "update_package_group", "group", "[{\"title\":\"shop\",\"content\":[\"sales\"]}]");
        assertEquals("[{\"title\":\"shop\",\"content\":[\"sales\"]}]", call("cmd", "get_business_package_group"));
        assertEquals("ok", call("cmd", "update_tables_in_package", "option", "addAll", "package_name", "sales",
                "tables", "[{\"connection_name\":\"shop\",\"tables\":[" + table("CUSTOMER") + "," + table("ORDERS") + "]}]"));
        System.out.println(call("cmd", "get_brief_tables_of_one_package", "package_name", "sales"));
        System.out.println(call("cmd", "import_db_table_connection", "tables", "[" + table("ORDERS") + "]"));
        System.out.println(call("cmd", "fetch_emb_connection_translater", "specified_source", "DB", "tables", "[" + table("CUSTOMER") + "]"));
        System.out.println(call("cmd", "get_fields_4_relation_in_table", "package_name", "sales", "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "ORDERS"));
        call("cmd", "save_package_authority", "packageName", "sales", "authorityJsonString", "[{\"type\":0,\"role_id\":3,\"filter\":{}}]");
        reload();
        System.out.println(call("cmd", "get_package_authority", "packageName", "sales"));
        System.out.println(call("cmd", "get_fields_in_table", "package_name", "sales", "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "ORDERS"));
        System.out.println(call("cmd", "get_fields_in_table", "package_name", "sales", "connection_name", "shop", "schema_name", "PUBLIC", "table_name", "CUSTOMER"));
        call("cmd", "remove_table_from_business_package", "package_name", "sales", "connection_name", "shop", "schema_name", "PUBLIC", "md5_table_name", "ORDERS");
        System.out.println(call("cmd", "get_brief_tables_of_one_package", "package_name", "sales"));
        System.out.println(new String(Files.readAllBytes(new File(folder.getRoot(), "resources/bi_busipack.xml").toPath()), "UTF-8"));
    }
}
