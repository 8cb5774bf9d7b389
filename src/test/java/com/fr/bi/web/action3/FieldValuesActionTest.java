/*
 * Checks that FieldValuesAction reads the distinct values of one column straight from its source
 * database. The test builds an in-memory HSQLDB table and registers its connection under the name
 * the column refers to. It then asks the action for the values and compares them as a sorted set.
 */
package com.fr.bi.web.action3;

import static org.junit.Assert.assertEquals;

import com.fr.base.FRContext;
import com.fr.bi.data.BIDataColumn;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONArray;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FieldValuesActionTest {

    @Rule
    public TemporaryFolder env = new TemporaryFolder();

    @Test
    public void distinctValuesAreReadFromTheSourceTable() throws Exception {
        // The environment is pointed at the temporary folder before FRContext.getCurrentEnv runs,
        // so the connection registered below is kept there.
        System.setProperty("bi.env", env.getRoot().getPath());
        FRContext.getCurrentEnv();
        JDBCDatabaseConnection db = new JDBCDatabaseConnection();
        db.setDriver("org.hsqldb.jdbc.JDBCDriver");
        db.setURL("jdbc:hsqldb:mem:fieldvalues");
        db.setUser("SA");
        db.setPassword("");
        Connection con = db.createConnection();
        Statement st = con.createStatement();
        // a mixed-case name with a space only works when the dialect quotes it
        st.execute("CREATE TABLE \"Sales\" (\"sales region\" VARCHAR(20), amount INT)");
        st.execute("INSERT INTO \"Sales\" VALUES ('east', 1), ('west', 2), ('east', 3)");
        // The column below names its connection "shop", so the action reaches this table only
        // through this registration.
        DatasourceManager.getInstance().putConnection("shop", db);

        // HSQLDB keeps tables created without a schema in PUBLIC, so the schema given here must be
        // PUBLIC.
        BIDataColumn column = new BIDataColumn("shop", "PUBLIC", "Sales", "sales region", Types.VARCHAR, 20);
        JSONArray values = FieldValuesAction.getAccessableValuesOfAFieldFromSourceDB(column);

        Set<String> distinct = new TreeSet<String>();
        for (int i = 0; i < values.length(); i++) {
            distinct.add(values.getString(i));
        }
        // Three rows hold two regions, east twice and west once, so exactly two values must come
        // back. The TreeSet only fixes their order for the comparison.
        assertEquals(2, values.length());
        assertEquals("[east, west]", distinct.toString());
        // SHUTDOWN closes the in-memory database, so a later run in the same JVM does not find the
        // Sales table again.
        st.execute("SHUTDOWN");
        con.close();
    }
}
