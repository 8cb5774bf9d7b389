/*
 * Holds one chart warning line read from JSON: a name, a color, a type and a fixed number. Each
 * key is optional, and a missing key keeps its default. The defaults are a null name, red, type 1
 * and a number of 0.
 */
package com.fr.bi.report.data.target.style;

import com.fr.json.JSONObject;

import java.awt.Color;

/**
 * 指标的预警线："name"名字，"color"颜色（#RRGGBB），"type"：1固定值"number"，0子节点的平均值，其它为合计值。
 */
public class TargetWarnLineCondition {

	private String name;
	private Color color = Color.RED;
	private int type = 1;
	private double defineNumber;

	public void parseJSON(JSONObject jo) throws Exception {
		if (jo.has("name")) {
			name = jo.getString("name");
		}
		if (jo.has("color")) {
			// Color.decode reads a numeric string such as #FF0000 and throws NumberFormatException
			// on other text, which aborts parseJSON.
			color = Color.decode(jo.getString("color"));
		}
		if (jo.has("type")) {
			type = jo.getInt("type");
		}
		if (jo.has("number")) {
			defineNumber = jo.getDouble("number");
		}
	}

	public Color getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public double getDefineNumber() {
		return defineNumber;
	}

	@Override
	public int hashCode() {
		int result = 31 * (name == null ? 0 : name.hashCode()) + color.hashCode();
		long temp = Double.doubleToLongBits(defineNumber);
		return 31 * (31 * result + type) + (int) (temp ^ (temp >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TargetWarnLineCondition)) {
			return false;
		}
		TargetWarnLineCondition other = (TargetWarnLineCondition) obj;
		return (name == null ? other.name == null : name.equals(other.name)) && color.equals(other.color)
				&& type == other.type && defineNumber == other.defineNumber;
	}
}
