/*
 * Holds one scheduled update time and moves it between JSON and XML under the same two names,
 * updatehour and frequency. In both formats a missing key or attribute reads as 0.
 */
package com.fr.bi.aconfig;

import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * One cube update time: the hour, and the day (0 every day, 1-7 a Calendar.DAY_OF_WEEK).
 */
public class UpdateFrequery implements XMLable, JSONTransform {
    public static final String XML_TAG = "UpdateFrequery";

    private int updateHour;
    private int frequency;

    public UpdateFrequery() {
    }

    public UpdateFrequery(int updateHour, int frequency) {
        this.updateHour = updateHour;
        this.frequency = frequency;
    }

    public int getUpdateHour() {
        return updateHour;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public JSONObject createJSON() throws Exception {
        return new JSONObject().put("updatehour", updateHour).put("frequency", frequency);
    }

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        // Because missing keys give 0, parsing an empty object yields hour 0 every day rather than
        // failing.
        updateHour = jo.has("updatehour") ? jo.getInt("updatehour") : 0;
        frequency = jo.has("frequency") ? jo.getInt("frequency") : 0;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Only the attribute pass sets the fields, which matches writeXML: it writes the tag with
        // attributes and no child nodes.
        if (reader.isAttr()) {
            updateHour = reader.getAttrAsInt("updatehour", 0);
            frequency = reader.getAttrAsInt("frequency", 0);
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("updatehour", updateHour).attr("frequency", frequency).end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because both fields are ints.
        return super.clone();
    }
}
