/*
 * Holds one field of a business table: its name, an integer type code and a usable flag. It is
 * stored as a single XML element through readXML and writeXML. equals and hashCode both use all
 * three values, so two fields that differ only in usability are not equal. The two-argument
 * constructor marks a field usable, and readXML does the same when the attribute is absent.
 */
package com.fr.bi.aconfig;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public class BIBusiField implements XMLable {
    private static final long serialVersionUID = 2624628196039867893L;
    public static final String XML_TAG = "BIBusiField";

    private String fieldName;
    private int fieldType;
    private boolean isUsable;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
        result = prime * result + fieldType;
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false, so the flag
        // hashes exactly as a Boolean would.
        result = prime * result + (isUsable ? 1231 : 1237);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BIBusiField other = (BIBusiField) obj;
        if (fieldName == null) {
            if (other.fieldName != null)
                return false;
        } else if (!fieldName.equals(other.fieldName))
            return false;

        if (fieldType != other.fieldType)
            return false;

        if ((isUsable != other.isUsable)) {
            return false;
        }
        return true;
    }

    public BIBusiField() {

    }

    public BIBusiField(String fieldName, int fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.isUsable = true;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Missing attributes fall back to an empty name, type 0 and usable true, which matches the
        // two-argument constructor's default for the flag.
        this.fieldName = reader.getAttrAsString("field_name", "");
        this.fieldType = reader.getAttrAsInt("field_type", 0);
        this.isUsable = reader.getAttrAsBoolean("is_usable", true);
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // BIDBBusiTable.readXML recognises child fields by XML_TAG and reads these attribute
        // names, so renaming either breaks reading of saved tables.
        writer.startTAG(XML_TAG).attr("field_name", this.fieldName).attr("field_type", this.fieldType)
                .attr("is_usable", isUsable);
        writer.end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone makes a shallow copy, which is independent here because every field is a
        // String or a primitive.
        return super.clone();
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getFieldType() {
        return fieldType;
    }

    /**
     * Changing the type, like changing usability, changes the results of equals and hashCode.
     */
    public void setFiledType(int type) {
        fieldType = type;
    }

    public boolean isUsable() {
        return isUsable;
    }

    public void setUsable(boolean isUsable) {
        this.isUsable = isUsable;
    }
}
