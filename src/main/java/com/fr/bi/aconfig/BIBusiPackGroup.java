/*
 * Represents a named group of business packages whose identity and persisted form carry only the
 * name. equals, hashCode, the JSON pair asJson/parseJson and the XML pair readXML/writeXML all
 * touch just the name field, so groupPacks takes no part in comparison or round trips.
 */
package com.fr.bi.aconfig;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BIBusiPackGroup implements XMLable {

    private String name;
    private Map<String, ArrayList<String>> groupPacks=new HashMap<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares the same groupPacks map instance with the
        // original.
        return (BIBusiPackGroup) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        BIBusiPackGroup other = (BIBusiPackGroup) obj;
        return this.name == null ? other.name == null : this.name.equals(other.name);
    }

    public JSONObject asJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("name", this.name);
        return jo;
    }

    public void parseJson(JSONObject jo) throws JSONException {

        // Only the name is restored, matching asJson, which writes nothing else.
        this.name = jo.getString("name");
    }

    @Override
    public int hashCode() {
        return this.name == null ? 0 : this.name.hashCode();
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // The name is read only when the reader is positioned on attributes; otherwise it keeps
        // its previous value.
        if (reader.isAttr()) {
            this.name = reader.getAttrAsString("name", "");
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Writes a bare attribute with no start or end tag, so the caller must already have opened
        // the enclosing element.
        writer.attr("name", this.name);
    }

}
