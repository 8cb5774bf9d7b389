/*
 * Holds one role's access to a pack as a type, a role id and filter JSON text. parseJson and
 * asJson convert to and from client JSON. readXML and writeXML keep the three values as attributes
 * on whatever tag the caller opens, so this class writes no tag of its own. Equality and hash use
 * all three values, so duplicate accesses collapse in sets.
 */
package com.fr.bi.aconfig;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * A role's access to a pack: role type (0 company role, else custom role), role id and the data
 * filter applied to its users. Written as attributes of the caller's RA tag.
 */
public class BIRoleAccessability implements XMLable, Cloneable {
    private int type;
    private long roleId;
    /**
     * Kept as JSON text, defaulting to an empty object, and parsed again on every call to asJson
     * or createFilterJSONCollection.
     */
    private String filter = "{}";

    public BIRoleAccessability() {
    }

    public int getType() {
        return type;
    }

    public long getRoleId() {
        return roleId;
    }

    public void parseJson(JSONObject jo) throws JSONException {
        // Missing keys fall back to type 0, role 0 and an empty filter, so partial JSON resets
        // values rather than keeping the old ones.
        type = jo.has("type") ? jo.getInt("type") : 0;
        roleId = jo.has("role_id") ? jo.getLong("role_id") : 0;
        filter = jo.has("filter") ? jo.getJSONObject("filter").toString() : "{}";
    }

    public JSONObject asJson() throws JSONException {
        return new JSONObject().put("type", type).put("role_id", roleId).put("filter", new JSONObject(filter));
    }

    /**
     * The filter in the form GeneralFilter.parseFilter reads.
     */
    public JSONObject createFilterJSONCollection() throws Exception {
        return new JSONObject(filter);
    }

    @Override
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            type = reader.getAttrAsInt("type", 0);
            // The XML attribute is roleId, while the JSON key is role_id.
            roleId = reader.getAttrAsLong("roleId", 0);
            filter = reader.getAttrAsString("filter", "{}");
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.attr("type", type).attr("roleId", roleId).attr("filter", filter);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int hashCode() {
        // Worked example for type 1 and roleId 5: 31 + 5 = 36, cast to int, times 31 is 1116, plus
        // the filter's hash. The long is cast before the multiply, which drops its high bits.
        return (int) (31 * type + roleId) * 31 + filter.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Filters are compared as text, so the same filter written with a different key order or
        // spacing counts as different.
        return obj instanceof BIRoleAccessability && ((BIRoleAccessability) obj).type == type
                && ((BIRoleAccessability) obj).roleId == roleId && ComparatorUtils.equals(((BIRoleAccessability) obj).filter, filter);
    }
}
