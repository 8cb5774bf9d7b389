/*
 * Holds an analysis report's configuration as a raw JSON string. The string is stored as the
 * config attribute of a BIDesignSetting element, and each getReportSetting call parses it into a
 * new JSONObject.
 */
package com.fr.bi.fs;

import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * The configuration of an analysis report (its widgets and layout), as the designer sends it.
 */
public class BIDesignSetting implements XMLable {
    public static final String XML_TAG = "BIDesignSetting";
    /**
     * Defaults to "{}", and the string constructor maps null to the same text.
     */
    private String reportSetting = "{}";

    public BIDesignSetting() {
    }

    public BIDesignSetting(String reportSetting) {
        this.reportSetting = reportSetting == null ? "{}" : reportSetting;
    }

    public JSONObject getReportSetting() throws Exception {
        return new JSONObject(reportSetting);
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Only the attribute pass is read; child elements are ignored.
        if (reader.isAttr()) {
            reportSetting = reader.getAttrAsString("config", "{}");
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("config", reportSetting).end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
