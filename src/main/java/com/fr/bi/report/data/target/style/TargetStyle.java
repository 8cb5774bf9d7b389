/*
 * Parses a target's style JSON into warning-line conditions and two parallel arrays, one of value
 * ranges and one of text colors. It then colors a numeric cell by the first range that holds its
 * value. ranges[i] and colors[i] belong together, and both are sized from the same "conditions"
 * array. Keys missing from the JSON leave empty arrays, so changeCellStyle then changes nothing.
 */
package com.fr.bi.report.data.target.style;

import com.fr.bi.cube.engine.report.CBCell;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.Arrays;

/**
 * 指标的样式："warn_lines"为图表的预警线；"conditions"为数值区间（"min"、"max"）对应的文字颜色（"color"）。
 */
public class TargetStyle {

	private TargetWarnLineCondition[] warnConditions = new TargetWarnLineCondition[0];
	private double[][] ranges = new double[0][];
	private String[] colors = new String[0];

	public void parseJSON(JSONObject jo) throws Exception {
		if (jo.has("warn_lines")) {
			JSONArray ja = jo.getJSONArray("warn_lines");
			warnConditions = new TargetWarnLineCondition[ja.length()];
			for (int i = 0; i < warnConditions.length; i++) {
				warnConditions[i] = new TargetWarnLineCondition();
				warnConditions[i].parseJSON(ja.getJSONObject(i));
			}
		}
		if (jo.has("conditions")) {
			JSONArray ja = jo.getJSONArray("conditions");
			ranges = new double[ja.length()][];
			colors = new String[ja.length()];
			for (int i = 0; i < ranges.length; i++) {
				JSONObject c = ja.getJSONObject(i);
				// A missing bound becomes the extreme double, so {"max":0} covers values up to 0
				// and {"min":10} covers values from 10 up.
				ranges[i] = new double[]{c.has("min") ? c.getDouble("min") : -Double.MAX_VALUE, c.has("max") ? c.getDouble("max") : Double.MAX_VALUE};
				colors[i] = c.getString("color");
			}
		}
	}

	public TargetWarnLineCondition[] getWarnConditions() {
		return warnConditions;
	}

	/**
	 * 数值落在某个区间时，单元格的文字用该区间的颜色
	 */
	public void changeCellStyle(CBCell cell) {
		if (!(cell.getValue() instanceof Number)) {
			return;
		}
		double v = ((Number) cell.getValue()).doubleValue();
		for (int i = 0; i < ranges.length; i++) {
			// Both bounds are inclusive and the first match wins: with ranges [0,10] then [10,20],
			// the value 10 takes the first color. NaN matches no range.
			if (v >= ranges[i][0] && v <= ranges[i][1]) {
				cell.setStyle(BITableStyle.withColor(cell.getStyle(), colors[i]));
				return;
			}
		}
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(warnConditions) + Arrays.deepHashCode(ranges)) + Arrays.hashCode(colors);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TargetStyle)) {
			return false;
		}
		TargetStyle other = (TargetStyle) obj;
		// deepEquals compares the range pairs by content; plain equals would compare the inner
		// arrays by identity.
		return Arrays.equals(warnConditions, other.warnConditions) && Arrays.deepEquals(ranges, other.ranges) && Arrays.equals(colors, other.colors);
	}
}
