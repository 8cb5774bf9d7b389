/*
 * A calculated target that depends on one other target, named by "cal_target_name", and starts
 * from the "start_group" grouping level. parseTarget picks the subclass from "configure_type",
 * reading 0 when the key is absent, and returns null for codes outside 0 to 3.
 * createCalculateUseTarget resolves the name against the targets it is given.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置类计算指标：对"cal_target_name"指标，从第"start_group"层分组起计算；
 * "configure_type"选计算方式：0排名，1累计，2所有值汇总，3环比。
 */
public abstract class BIConfiguredCalculateTarget extends BICalculateTarget {

	private String calTargetName;
	/**
	 * Stays 0 when "start_group" is absent.
	 */
	private int start_group;

	public static BISumaryTarget parseTarget(JSONObject jo, String name, long userId) throws Exception {
		BIConfiguredCalculateTarget target = null;
		// Example: no "configure_type" selects the rank target, while 5 returns null without
		// parsing anything.
		switch (jo.has("configure_type") ? jo.getInt("configure_type") : 0) {
			case 0:
				target = new BIRankConfigureCalculateTarget();
				break;
			case 1:
				target = new BISumOfAboveConfiguredCalculateTarget();
				break;
			case 2:
				target = new BISumaryOFAllConfiguredCalculateTarget();
				break;
			case 3:
				target = new BIPreiodConfigureCalculateTarget();
				break;
			default:
				return null;
		}
		target.parseJSON(jo, userId);
		return target;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		if (jo.has("cal_target_name")) {
			calTargetName = jo.getString("cal_target_name");
		}
		if (jo.has("start_group")) {
			start_group = jo.getInt("start_group");
		}
	}

	public String getCalTargetName() {
		return calTargetName;
	}

	public int getStart_group() {
		return start_group;
	}

	@Override
	public List<BISumaryTarget> createCalculateUseTarget(BISumaryTarget[] targets) {
		List<BISumaryTarget> list = new ArrayList<BISumaryTarget>();
		// An unknown name yields an empty list, never null.
		BISumaryTarget t = CubeEngineUtils.findDimensionByName(calTargetName, targets);
		if (t != null) {
			list.add(t);
		}
		return list;
	}

	@Override
	public boolean equals(Object o) {
		// The getClass check makes different subclasses with the same settings unequal.
		if (!super.equals(o) || getClass() != o.getClass()) {
			return false;
		}
		BIConfiguredCalculateTarget other = (BIConfiguredCalculateTarget) o;
		return start_group == other.start_group && ComparatorUtils.equals(calTargetName, other.calTargetName);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * super.hashCode() + start_group) + (calTargetName == null ? 0 : calTargetName.hashCode());
	}
}
