/*
 * Holds one database field name and its translated name, written to and read from XML as the
 * source and translated attributes of a single element.
 */
package com.fr.bi.aconfig;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public class BITranslatedDBTableField implements XMLable {

    private static final long serialVersionUID = 874843579784223142L;

    public static final String XML_TAG = "BITranslatedDBTableField";
    
    private String dbFieldName;
    private String translatedFieldName;

    public BITranslatedDBTableField() {}

    public BITranslatedDBTableField(String dbFieldName) {
        this.dbFieldName = dbFieldName;
    }

    public void saveTranslatedFieldName(String translatedFieldName){
        // Overwrites unconditionally; passing null clears the translation.
        this.translatedFieldName = translatedFieldName;
    }

    public String getDbFieldName() {
        return this.dbFieldName;
    }

    public String getTranslatedFieldName() {
        return translatedFieldName;
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("source", this.dbFieldName).attr("translated", this.translatedFieldName);
        writer.end();
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Reads both attributes without checking the reader's position; an absent attribute
        // becomes null.
        this.dbFieldName = reader.getAttrAsString("source", null);
        this.translatedFieldName = reader.getAttrAsString("translated", null);
    }

    public Object clone() throws CloneNotSupportedException {
        // The shallow copy shares the two strings, which are immutable.
        BITranslatedDBTableField cdbtf = (BITranslatedDBTableField)super.clone();
        return cdbtf;
    }
}
