/*
 * Base for filters bound to one data column. parseJSON builds the column from
 * "statistics_element", and getCk derives the column key from it lazily when no key was given to
 * the constructor. XML persistence stores the JSON from createJSON in a "value" attribute, and
 * readXML feeds it back into parseJSON. Equality and hashing depend only on the data column.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.fs.control.UserControl;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.HashMap;

public abstract class ColumnFieldFilter implements TargetFilter{
	
	/**
	 * Set by the constructor or filled in on the first getCk call; stays null if neither a key nor
	 * a data column is present.
	 */
	private ColumnKey ck;
	protected BIDataColumn dataColumn;
	/**
	 * The base parseJSON does not set this; DateFilter stores its input JSON here so that
	 * createJSON returns it.
	 */
	protected JSONObject valueJo;
	
	public ColumnFieldFilter(){
		
	};
	
	public ColumnFieldFilter(ColumnKey ck){
		this.ck = ck;
	}
	
	public ColumnKey getCk() {
		if(ck==null && dataColumn != null){
			ck = dataColumn.createColumnKey();
		}
		return ck;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing uses only dataColumn, matching equals; ck and valueJo play no part.
		result = prime * result + ((dataColumn == null) ? 0 : dataColumn.hashCode());
		return result;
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
		
		ColumnFieldFilter other = (ColumnFieldFilter) obj;
		if (dataColumn == null) {
			if (other.dataColumn != null) {
				return false;
			}
		} else if (!ComparatorUtils.equals(dataColumn, other.dataColumn)) {
			return false;
		}
		return true;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		// Without "statistics_element", dataColumn keeps its previous value.
		if(jo.has("statistics_element")){
			dataColumn = new BIDataColumn();
			dataColumn.parseJSON(jo.getJSONObject("statistics_element"));
		}
	}

	public void readXML(XMLableReader reader) {
		// Accepts either tag name. The JSON is read from the "value" attribute and parsed as the
		// super manager; any exception is printed and not rethrown.
		if(reader.getTagName().equals("XMLable") || reader.getTagName().equals("value")){
			try {
				parseJSON(new JSONObject(reader.getAttrAsString("value", "")), UserControl.getInstance().getSuperManagerID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("XMLable");
		try {
			// Parse or serialisation exceptions are printed, and the tag is still closed by end().
			writer.attr("value",this.createJSON().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		writer.end();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return valueJo;
	}

	@Override
	public void createParaSet(HashMap<String, TargetFilter> map) {
		
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


}
