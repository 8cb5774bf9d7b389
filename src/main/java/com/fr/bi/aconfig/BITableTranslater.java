package com.fr.bi.aconfig;

/**
 * Display names of a table and its fields. Both methods give null when there is no translation,
 * and callers then fall back to the raw name.
 */
public interface BITableTranslater {

    /**
     * Used for tables that have no translation configured.
     */
    BITableTranslater UNCONFIGURED = new BITableTranslater() {
        @Override
        public String translateTableName(String schemaName, String tableName) {
            return null;
        }

        @Override
        public String translateFieldName(String fieldName) {
            return null;
        }
    };

    String translateTableName(String schemaName, String tableName);

    String translateFieldName(String fieldName);
}
