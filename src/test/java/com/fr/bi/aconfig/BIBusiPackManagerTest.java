/*
 * Checks that a table-field relation, a single-table update schedule and a pack holding an ETL
 * join table all survive a reload from the env folder. The test writes each item through the
 * managers, then calls envChanged on them, which makes getInstance build a new manager. Each item
 * read back from that manager must equal what was written. bi.env has to point at the temporary
 * folder before the first envChanged, so that writing and reading both go through that folder.
 */
package com.fr.bi.aconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIBusiPackManagerTest {

    @Rule
    public TemporaryFolder env = new TemporaryFolder();

    @Test
    public void packRelationAndUpdateScheduleAreReadBackFromTheEnv() throws Exception {
        // Set bi.env before the envChanged calls below, so that the rebuilt managers store under
        // the temporary folder rather than a shared env.
        System.setProperty("bi.env", env.getRoot().getPath());
        BIConnectionManager.envChanged();
        BIBusiPackManager.envChanged();
        // Only the first field carries a db link, "remote"; the last assertion checks that this
        // link survives the reload.
        BITableFieldRelation relation = new BITableFieldRelation(
                new BITableField("db", "dbo", "customer", "customer", "remote", "id"),
                new BITableField("db", "dbo", "orders", "orders", null, "customer_id"));
        BIConnectionManager.getInstance().settingUseAddTableFieldRelation(relation);
        SingleTableUpdateAction action = new SingleTableUpdateAction();
        // The schedule has two frequency entries, at hours 3 and 22. The comparison further down
        // is on the whole createJSON text, so every key given here must round-trip.
        action.parseJSON(new JSONObject("{\"table\":{\"connection_name\":\"db\",\"schema_name\":\"dbo\",\"table_name\":\"orders\"},"
                + "\"update_type\":1,\"update_schedule\":1,\"add_sql\":\"select * from orders where id > 9\","
                + "\"frequency\":[{\"updatehour\":3,\"frequency\":2},{\"updatehour\":22,\"frequency\":0}]}"));
        BIBusiPackManager manager = BIBusiPackManager.getInstance();
        String pack = manager.addAnEmptyPack("sales");
        // an ETL table (a join of two database tables) nests its parents in its XML
        manager.savePackInforByName(pack, new JSONArray("[{\"connection_name\":\"__FR_BI_ETL__\",\"tables\":[{\"table_name\":\"joined\","
                + "\"md5_table_name\":\"etl1\",\"tables\":[{\"connection_name\":\"db\",\"table_name\":\"orders\"},"
                + "{\"connection_name\":\"db\",\"table_name\":\"customer\"}],\"etl\":[{\"etl_type\":\"BITableJoinOprator\","
                + "\"etl_value\":{\"join_fields\":[[\"customer_id\",\"id\"]]}}]}]}]"));
        // Capture the ETL table's JSON before the reload, so it can be compared with what the new
        // manager reads back.
        String etl = etlJSON(manager, pack);
        manager.setSingleTableUpdateAction(action);
        action.clear();

        // The data source manager is reset here as well. The MD5 table "etl1" must then come from
        // the stored pack rather than from memory.
        BIConnectionManager.envChanged();
        BIDataSourceManager.envChanged();
        BIBusiPackManager.envChanged();
        BIBusiPackManager read = BIBusiPackManager.getInstance();
        BITableKey key = new BITableKey("db", "dbo", "orders", "orders", null);
        SingleTableUpdateAction readAction = read.getSingleTableUpdateAction(key);
        readAction.clear();

        // A distinct instance proves that envChanged replaced the singleton, so the equalities
        // below test stored state and not the same object.
        assertNotSame(manager, read);
        assertEquals(etl, etlJSON(read, pack));
        assertEquals("BITableJoinOprator", BIDataSourceManager.getInstance().getMD5TableByID("etl1").createJSON()
                .getJSONArray("etl").getJSONObject(0).getString("etl_type"));
        // Compare the JSON strings, so the check does not depend on how SingleTableUpdateAction
        // defines equals.
        assertEquals(action.createJSON().toString(), readAction.createJSON().toString());
        BITableFieldRelation readRelation = BIConnectionManager.getInstance().settingUseGetTableFieldRelationIter().next();
        assertEquals(relation, readRelation);
        assertEquals("remote", readRelation.getFirstField().getDBLink());
    }

    /**
     * Gives the JSON of the first table listed under the ETL connection name in the pack's final
     * version; an empty list would throw ArrayIndexOutOfBoundsException.
     */
    private static String etlJSON(BIBusiPackManager manager, String pack) throws Exception {
        return manager.getFinalVersionOfPackByName(pack).getBusiTablesByConnectionName("__FR_BI_ETL__")[0].createJSON().toString();
    }
}
