/*
 * Target that adds an optional style, read from "style_conditions", to the base name and hyperlink
 * parsing. Equality and hash code also cover the style.
 */
package com.fr.bi.report.data;

import com.fr.bi.report.data.target.style.TargetStyle;
import com.fr.json.JSONObject;

public abstract class BIStyleTarget extends BITargetAndDimension {
	private TargetStyle style;

	/**
	 * 度量的样式
	 * @param json
	 * @throws Exception
	 */
	@Override
	public void parseJSON(JSONObject json, long bi_version) throws Exception {
		super.parseJSON(json, bi_version);
		// Without the key the style keeps its earlier value, null if never parsed, so getStyle can
		// return null.
		if(json.has("style_conditions")){
			style = new TargetStyle();
			style.parseJSON(json.getJSONObject("style_conditions"));
		}
	}

	/**
	 * 获取度量的样式
	 * @return 样式
	 */
	public TargetStyle getStyle(){
		return style;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BIStyleTarget)) return false;
		if (!super.equals(o)) return false;

		BIStyleTarget that = (BIStyleTarget) o;

		// A null style equals only another null style.
		if (style != null ? !style.equals(that.style) : that.style != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (style != null ? style.hashCode() : 0);
		return result;
	}
}
