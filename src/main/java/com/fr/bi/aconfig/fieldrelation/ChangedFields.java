/*
 * Carries one table's name together with the field names to update and a map of file prefixes to
 * category indexes; the getters return the live collections, so callers fill them in place.
 */
package com.fr.bi.aconfig.fieldrelation;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangedFields {

    //需要更新的field
    private ArrayList<String> fieldName = new ArrayList<String>();
    //table名称
    private String md5TableName;
    //文件前缀和categoryIndex
    private HashMap<String, String> childNames = new HashMap<String, String>();

    public void setMd5TableName(String md5TableName) {
        this.md5TableName = md5TableName;
    }

    public String getMd5TableName() {
        return md5TableName;
    }

    public HashMap<String, String> getChildNames() {
        return childNames;
    }

    public ArrayList<String> getFieldName() {
        return fieldName;
    }
}
