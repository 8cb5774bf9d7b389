package com.fr.bi.data;

/**
 * A table identity that also names one field of the table.
 */
public interface BIFieldDefine extends BITableDefine {

	public String getFieldName();
}
