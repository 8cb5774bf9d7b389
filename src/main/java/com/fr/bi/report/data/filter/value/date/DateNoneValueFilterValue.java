/*
 * Base for date conditions that carry no value. Parsing, JSON, XML and parameter handling do
 * nothing, so an instance is described by its type code alone, and equality and hash follow that
 * code.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.List;
import java.util.Map;

/**
 * 有的选项不需要值
 */
public abstract class DateNoneValueFilterValue implements DateFilterValue{
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		// The hash is 31 + getType(), e.g. 34 for type 3, matching equals, which compares class
		// and type.
		result = prime * result + getType();
		return result;
	}
	
	@Override
	public boolean equals(Object obj){
		if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class must match exactly, so two subclasses with the same type code are still
        // unequal.
        if (getClass() != obj.getClass())
            return false;
        DateNoneValueFilterValue other = (DateNoneValueFilterValue) obj;
        if (this.getType() != other.getType())
            return false;
        return true;
	}
	
	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		return;
	}
	
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		return jo;
	}

	@Override
	public void readXML(XMLableReader reader) {
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
	}

	@Override
	public void transPara(Map<String, List<TargetFilter>> target_gettings) {
		
	}

	@Override
	public String getPara() {
		return null;
	}
	

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
