/*
 * Records how the values of one source field in a table on a connection are bucketed into named
 * groups, together with a target field name. The group map (group name to list of value strings)
 * is filled by pushFieldGroup, by parseJson from a table_infor object plus a group array, or by
 * readXML walking nested target_column, column_group and group_value tags. asJsonObject and
 * writeXML emit those same shapes. createValueKeyMap inverts the map for lookups from value to
 * group, and getColumnChangedHashCode fingerprints the location plus the grouping.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 字段分组的关系设置。记录每一个分组的字段
 *
 */
public class BIFieldGroupRelation extends BIAbstractFieldDefine implements XMLable, AddColumn {
    private static final long serialVersionUID = 4485764566578775306L;

    private String targetFieldName;// 目标字段

    /**
     * Keys are group names (String) and values are Lists of value strings; the types are raw, so
     * callers must keep that shape, since asJsonObject, writeXML and createValueKeyMap cast to it.
     */
    private Map group = new HashMap();
    public static final String XML_TAG = "BIFieldGroupRelation";

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (group == null ? 0 : group.hashCode());
		result = prime * result + (targetFieldName == null ? 0 : targetFieldName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BIFieldGroupRelation other = (BIFieldGroupRelation) obj;
		if (group == null) {
			if (other.group != null) {
				return false;
			}
		} else if (!group.equals(other.group)) {
			return false;
		}
		if (targetFieldName == null) {
			if (other.targetFieldName != null) {
				return false;
			}
		} else if (!targetFieldName.equals(other.targetFieldName)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Unlike hashCode, this fingerprint is built from the location fields, target field and groups
	 * directly. A schema equal to the text "null" hashes like a missing one, so a schema read back
	 * as that string does not look like a changed column.
	 */
	public int getColumnChangedHashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + (getDbName() == null ? 0 : getDbName().hashCode());
		result = prime * result + ((getSchema() == null||getSchema().equals("null")) ? 0 : getSchema().hashCode());
		result = prime * result + (getTableName() == null ? 0 : getTableName().hashCode());
		result = prime * result + (getFieldName()== null ? 0 : getFieldName().hashCode());
		result = prime * result + (targetFieldName == null ? 0 : targetFieldName.hashCode());
		result = prime * result + group.hashCode();
		
		return result;
	}
    public BIFieldGroupRelation() {

    }

    /**
     * 构造函数
     *
     * @param dbName  连接名
     * @param tabName 表名
     */
    public BIFieldGroupRelation(String dbName, String schemaName, String tabName, String targetFieldName, String fieldName) {
        // Note the argument order: targetFieldName comes before fieldName, and parseJson relies on
        // it.
        this.setDbName(dbName);
        this.setSchema(schemaName);
        this.setTableName(tabName);
        this.setFieldName(fieldName);
        this.targetFieldName = targetFieldName;
    }

    /**
     * 推入字段参数
     *
     * @param groupName  子项名称
     * @param list       该子项对应的字段列表
     */
    public void pushFieldGroup(String groupName, List list) {
        // A repeated group name replaces the earlier list rather than merging with it.
        group.put(groupName, list);
    }

    /**
     * json 转 BIFieldGroupRelation
     *
     * @param jo
     * @return
     * @throws com.fr.json.JSONException
     */
    public static final BIFieldGroupRelation parseJson(JSONObject jo) throws JSONException {
        JSONObject table_infor = jo.getJSONObject("table_infor");
        JSONArray group_array = jo.getJSONArray("group");
        String dbName = table_infor.getString("connection_name");
        String tabName = table_infor.getString("table_name");
        // Only schema_name is optional here; it defaults to null when absent.
        String schemaName = table_infor.has("schema_name") ? table_infor.getString("schema_name") : null;
        String fieldName = table_infor.getString("field_name");
        String targetFieldName = table_infor.getString("target_field_name");
        BIFieldGroupRelation bifgr = new BIFieldGroupRelation(dbName, schemaName, tabName, targetFieldName, fieldName);

        int size = group_array.length();
        for (int i = 0; i < size; i++) {
            // Each element is {group_name, group_details:[values]}, and its values are read as
            // strings into a fresh list per group.
            JSONObject js = group_array.getJSONObject(i);
            String key = js.getString("group_name");
            JSONArray value = js.getJSONArray("group_details");
            List list = new ArrayList();
            int l = value.length();
            for (int j = 0; j < l; j++) {
                list.add(value.getString(j));
            }
            bifgr.pushFieldGroup(key, list);
        }
        return bifgr;
    }

    /**
     * BIFieldGroupRelation 转 json
     *
     * @return
     * @throws com.fr.json.JSONException
     */
    public JSONObject asJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        JSONObject jt = new JSONObject();
        jt.put("connection_name", getDbName());
        jt.put("schema_name", getSchema());
        jt.put("table_name", getTableName());
        jt.put("target_field_name", targetFieldName);
        jt.put("field_name", getFieldName());
        jo.put("table_infor", jt);

        // group_array
        JSONArray group_array = new JSONArray();
        // Groups come out in HashMap iteration order, so the group array need not follow the order
        // in which groups were pushed.
        Iterator it = group.keySet().iterator();
        while (it.hasNext()) {
            JSONObject js = new JSONObject();
            String key = (String) it.next();
            js.put("group_name", key);
            List list = (List) group.get(key);
            JSONArray group_details = new JSONArray();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()){
                group_details.put(iterator.next());
            }
            js.put("group_details", group_details);
            group_array.put(js);
        }
        jo.put("group", group_array);

        return jo;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // The reader calls this for each child node, and readXMLObject(this) below re-enters this
        // method for the nested tags, so one method handles all three levels.
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();

            if (ComparatorUtils.equals(tagName, "target_column")) {
                this.setDbName(reader.getAttrAsString("dbName", ""));
                this.setSchema(reader.getAttrAsString("schema", null));
                this.setTableName(reader.getAttrAsString("tableName", ""));
                this.targetFieldName = reader.getAttrAsString("target_field_name", "");
                this.setFieldName(reader.getAttrAsString("field_name", ""));
                // The groups are nested in target_column, and their values in each group.
                if (!reader.isAttr()) {
                    reader.readXMLObject(this);
                }
            } else {

                if (ComparatorUtils.equals(tagName, "column_group")) {
                    String groupName = reader.getAttrAsString("group_name", "");
                    // An existing list is kept, so a duplicate column_group tag adds its values to
                    // the earlier group instead of resetting it.
                    if (!group.containsKey(groupName)) {
                        group.put(groupName, new ArrayList());
                    }
                    if (!reader.isAttr()) {
                        reader.readXMLObject(this);
                    }
                } else if (ComparatorUtils.equals(tagName, "group_value")) {
                    // Each value carries its group name as an attribute and is appended to that
                    // list, so the matching column_group must already have been read to create it.
                    String groupName = reader.getAttrAsString("group", "");
                    String groupValue = reader.getAttrAsString("value", "");
                    List listValue = (List) group.get(groupName);
                    listValue.add(groupValue);

                }

            }
        }

    }

    public void writeXML(XMLPrintWriter writer) {
        // Emits XML_TAG > target_column > column_group(group_name) > group_value(group, value),
        // and the end() calls close these in reverse. readXML depends on this nesting and on the
        // group attribute repeated on every value.
        writer.startTAG(XML_TAG);
        writer.startTAG("target_column").attr("dbName", getDbName())
                .attr("tableName", getTableName())
                .attr("schema", getSchema())
                .attr("target_field_name", targetFieldName)
                .attr("field_name", getFieldName());

        Iterator iterator = getGroupNameIterator();
        while (iterator.hasNext()) {
            writer.startTAG("column_group");
            String groupName = (String) iterator.next();
            writer.attr("group_name", groupName);
            List<String> listValue = (List<String>) group.get(groupName);
            Iterator lit = listValue.iterator();
            while (lit.hasNext()) {
                writer.startTAG("group_value");
                String value = (String) lit.next();
                writer.attr("group", groupName);
                writer.attr("value", value);
                writer.end();
            }
            writer.end();

        }
        writer.end();

        writer.end();
    }

    public Iterator getGroupNameIterator() {
        return group.keySet().iterator();
    }

    public int getColumnSize() {
        int size = 0;
        Iterator iterator = getGroupNameIterator();
        while (iterator.hasNext()) {
            String groupValue = (String) iterator.next();
            // Measures the group names, not the values: the result is the longest name's length.
            // For example, groups "A" and "Other" give 5, and no groups give 0.
            size = Math.max(size, groupValue.length());
        }

        return size;
    }

    public Map getGroup(){
    	return group;
    }
    public String getTargetFieldName() {
        return targetFieldName;
    }

   public int getGroupSize(){
	   return group.size();
   }
  
   /**
    * 创建字段值对应分组名的MAP
    */
    public Map createValueKeyMap(){
    	// Inverts group into value to group name. If a value appears in several groups, the group
    	// visited last in HashMap iteration order wins.
    	Map map = new HashMap();
    	Iterator it = getGroupNameIterator();
    	while(it.hasNext()){
    		Object key = it.next();
    		List list = (List)group.get(key);
    		int l1 = list.size();
    		for (int i = 0; i < l1; i++) {
    			map.put(list.get(i), key);
    		}
    	}
    	return map;
    }
}
