package com.fr.bi.aconfig.fieldrelation;

import com.fr.json.JSONObject;

/**
 * A column added to a table by a field relation (formula, group or union).
 */
public interface AddColumn {

	int getColumnChangedHashCode();

	JSONObject asJsonObject() throws Exception;
}
