/*
 * Base for summary targets. parseTarget picks a concrete class from JSON keys and parses it, and
 * parseJSON adds the summary type on top of the style parent's fields.
 */
package com.fr.bi.report.data.target;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.report.data.BIStyleTarget;
import com.fr.bi.report.data.target.cal.BICalculateTarget;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

import java.util.Map;

/**
 * 汇总指标：字段的汇总（求和、计数、平均），或由其它指标算出的计算指标。
 */
public abstract class BISumaryTarget extends BIStyleTarget {

	/**
	 * Stays "sum" unless the JSON has "summary_type".
	 */
	protected String summaryType = "sum";
	private boolean miningTarget = false;

	/**
	 * 有"cal_type"的是计算指标，有"table_infor"的是记录数，有"statistics_element"的是字段的汇总；
	 * JSON里没有"name"时用name
	 */
	public static BISumaryTarget parseTarget(JSONObject jo, String name, long userId) throws Exception {
		// Writes the fallback name into the JSON, so every branch, calculated targets included,
		// parses the same name.
		if (!jo.has("name") && name != null) {
			jo.put("name", name);
		}
		// "cal_type" is checked first, so it wins over "table_infor" or "statistics_element" in
		// the same object.
		if (jo.has("cal_type")) {
			return BICalculateTarget.parseTarget(jo, name, userId);
		}
		BISumaryTarget target = null;
		if (jo.has("table_infor")) {
			target = new BICounterTarget();
		} else if (jo.has("statistics_element")) {
			target = new BINumberTarget();
		}
		// With none of the keys, null is returned and nothing is parsed.
		if (target != null) {
			target.parseJSON(jo, userId);
		}
		return target;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		if (jo.has("summary_type")) {
			summaryType = jo.getString("summary_type");
		}
	}

	public abstract BITargetKey createSumaryKey();

	/**
	 * 汇总方式：sum, max, min, count, avg
	 */
	public String getSuamryType() {
		return summaryType;
	}

	/**
	 * 指标名到TargetGettingKey，计算指标用它找到用到的指标
	 */
	public void setTargetMap(Map<String, TargetGettingKey> targetMap) {
	}

	public boolean isMiningTarget() {
		return miningTarget;
	}

	/**
	 * One-way switch; nothing here resets it to false.
	 */
	public void setMiningTarget() {
		this.miningTarget = true;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && o instanceof BISumaryTarget && ComparatorUtils.equals(summaryType, ((BISumaryTarget) o).summaryType);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (summaryType == null ? 0 : summaryType.hashCode());
	}
}
