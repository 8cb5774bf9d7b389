package com.fr.bi.aconfig;

import com.fr.json.JSONObject;

/**
 * A table whose cube name is an md5 of its content (ETL, Excel and SQL tables).
 */
public abstract class BIMD5BusiTable extends BIAbstractBusiTable {
    protected String md5TableName;

    @Override
    public String getMd5TableName() {
        return createMD5TableName();
    }

    /**
     * The md5 table that holds the given field.
     */
    public String getMD5NameByFieldName(String fieldName) {
        return getMd5TableName();
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = super.createJSON();
        jo.put("md5_table_name", getMd5TableName());
        return jo;
    }
}
