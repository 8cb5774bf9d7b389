/*
 * Splits numeric values into named ranges held in the groups array, which equals, hashCode, lookup
 * and cube grouping all read. parseJSON records the JSON and then, by group_type, either derives
 * evenly spaced ranges from max, min and an optional interval, or reads explicit range nodes with
 * an optional trailing catch-all and an optional reorder by name. getGroupName returns the name of
 * the first range containing a value and falls back to the last group. An empty or absent groups
 * array counts as no grouping, and values pass through as numbers.
 */
package com.fr.bi.report.data.group;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * 数值组实现类
 */
public class NumberGroup extends Group {

	private static final long	serialVersionUID	= -6903398424024204502L;
	private boolean isAutoGroup;//是否是自动分组
	/**
	 * Copied from group_type as given, so it may hold values other than 1 or 2; only those two
	 * values rebuild groups.
	 */
	public int groupType;//1为自动分组，2为自定义分组

	public NumberGroup(GroupInfo[] group) {
		this.groups = group;
	}

	public NumberGroup() {

	}

	/**
	 * Order matters: lookups take the first containing range, and custom parsing places any
	 * catch-all last.
	 */
	protected GroupInfo groups[];

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + CubeEngineUtils.hashObjects(groups);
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
		NumberGroup other = (NumberGroup) obj;
		// Equality, like hashCode, depends only on the ranges, not on groupType, the auto flag or
		// the stored JSON.
		if (!ComparatorUtils.equals(groups, other.groups))
			return false;
		return true;
	}

	/**
	 * 得到的名字
	 * 
	 * @param d
	 *            值
	 * @return 转换后的名字
	 */
	public Object getGroupName(double d) {
		if (isNullGroup()) {
			return d;
		}
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].contains(d)) {
				return groups[i].groupName;
			}
		}
		// 应该没有机会运行这里
		if(isNullGroup()){
			return d;
		}
		// No range matched, so the last group's name is returned; with a trailing catch-all from
		// use_other that is the other group.
		return groups[groups.length - 1].groupName;
	}

	public GroupInfo[] getGroups() {
		return this.groups;
	}
	
	public int getGroupType() {
		return this.groupType;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		valueJo = jo;
		// Without group_type nothing is parsed, and any existing groups stay in place.
		if(jo.has("group_type")){
			groupType = jo.getInt("group_type");
			int nType = jo.getInt("group_type");
			if (nType == 2) {//自定义分组
				isAutoGroup = false;
				initGroupCustom(jo);
			} else if (nType == 1) {//自动分组
				isAutoGroup = true;
				initGroupAuto(jo);
			}
		}
	}
	
	/**
	 * @param jo
	 *            auto分组
	 */
	private void initGroupAuto(JSONObject jo) throws Exception {
		// Bounds default to 0 when absent; an explicit group_interval switches to auto mode, which
		// keeps that interval as given and only aligns the start.
		double min = 0;
		double max = 0;
		double interval;
		double minds;
		boolean auto = false;
		if (jo.has("max")) {
			max = jo.getDouble("max");
		}
		if (jo.has("min")) {
			min = jo.getDouble("min");
		}
		if (jo.has("group_interval")) {
			auto = true;
			interval = jo.getDouble("group_interval");
		} else {
			interval = (max - min) / 5;
		}

		// Without an explicit interval, the span is cut into fifths and stepped by magnitude:
		// multiples of 100 above 160, of 10 above 16, whole units above 1.6, and one leading digit
		// below that.
		if (interval > 160) {
			if (!auto) {
				int bl = (int) interval;
				// Integer division truncates toward zero, e.g. 220 becomes 200 while 1000/5 = 200
				// stays 200.
				interval = bl / 100 * 100;
				if (bl < interval) {
					interval += 100;
				}
			}
			// The start is floored to the same step, e.g. for min -50, (int)-50/100*100 is 0,
			// which exceeds -50, so it drops to -100.
			minds = (int) min / 100 * 100;
			if (minds > min) {
				minds -= 100;
			}

		} else if (interval > 16) {
			if (!auto) {
				int bl = (int) interval;
				interval = bl / 10 * 10;
				if (bl < interval) {
					interval += 10;
				}
			}
			minds = (int) min / 10 * 10;
			if (minds > min) {
				minds -= 10;
			}

		} else if (interval > 1.6) {
			// A fractional step gains 1, e.g. 3.4 becomes 4.4, while a whole 3.0 is unchanged.
			if (!auto && (int) interval < interval) {
				interval += 1;
			}
			minds = (int) min;
			if (minds > min) {
				minds -= 1;
			}

		} else {
			int i = 0;
			double scaled = interval;
			// Counts the powers of ten needed to lift the step above 1.6; a zero step stops at
			// once with i = 0.
			while (Math.abs(scaled) <= 1.6 && scaled != 0) {
				scaled *= 10;
				i++;
			}
			// E.g. 0.25 scales to 2.5 with i = 1; (int)2.5 is 2, not 2.5, so the step becomes 3/10
			// = 0.3.
			if (!auto && (int) scaled != interval * Math.pow(10, i)) {
				interval = ((int) scaled + 1) / Math.pow(10, i);
			}
			// The start is floored at the same precision, e.g. min 0.37 becomes 3.7, then 3, then
			// 0.3.
			double scaledMin = (int) (min * Math.pow(10, i));
			if (scaledMin > min * Math.pow(10, i)) {
				scaledMin -= 1;
			}
			minds = scaledMin / Math.pow(10, i);
		}
		// Passed as min, max, interval, auto and aligned start, which bind to the parameters
		// minds, maxds, interval, auto and mins in that order.
		this.setAutoGroupValue(min, max, interval, auto, minds);
	}
	
	private void setAutoGroupValue(double minds, double maxds, double interval,
			boolean auto, double mins) {
		// In auto mode the count is the ceiling of span over step, e.g. span 1000 with step 300
		// gives 3.33, so 4 groups; otherwise it is fixed at 5.
		int i = (int) ((maxds - minds) / interval);
		if (auto) {
			i = (int) i == (maxds - minds) / interval ? (int) i : (int) i + 1;
		} else {
			// 分5组
			i = 5;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		groups = new NumberGroup.GroupInfo[i];
		for (int j = 0; j < i; j++) {
			groups[j] = new NumberGroup.GroupInfo();
			// Ranges are contiguous and half-open from the aligned start, e.g. start 0 with step
			// 200 gives [0,200), [200,400) and so on, named like "0到200" with at most two
			// decimals.
			groups[j].min = mins + interval * j;
			groups[j].max = mins + interval * (j + 1);
			groups[j].closemin = true;
			groups[j].closemax = false;
			groups[j].groupName = df.format(groups[j].min) + "到"
					+ df.format(groups[j].max);
		}
		// Closing the last range puts the top bound itself inside it.
		groups[i - 1].closemax = true;

	}

	/**
	 * 从Json中解析num分组条件
	 */
	protected void initGroupCustom(JSONObject jo) throws Exception {
		if (jo.has("group_nodes")) {
			JSONArray ja = jo.getJSONArray("group_nodes");
			int len = ja.length();
			// With use_other, an OtherGroupInfo named by that key is appended after the listed
			// nodes; without it the array holds only the nodes.
			if (jo.has("use_other")) {
				groups = new GroupInfo[len + 1];
				groups[len] = new OtherGroupInfo();
				groups[len].groupName = jo.getString("use_other");
			} else {
				groups = new GroupInfo[len];
			}
			for (int i = 0; i < len; i++) {
				JSONObject jsonObj = ja.getJSONObject(i);
				groups[i] = new GroupInfo();
				// A non-numeric max is ignored and keeps the open upper default; a bound that is
				// present also needs its closemax or closemin flag.
				if (jsonObj.has("max") && jsonObj.get("max") instanceof Number) {
					groups[i].max = jsonObj.getDouble("max");
					groups[i].closemax = jsonObj.getBoolean("closemax");
				}
				if (jsonObj.has("min")) {
					groups[i].min = jsonObj.getDouble("min");
					groups[i].closemin = jsonObj.getBoolean("closemin");
				}
				groups[i].groupName = jsonObj.getString("group_name");
			}
			if (jo.has("sort_group_nodes")) {
				sortGroups(jo.getJSONArray("sort_group_nodes"));
			}
		}
	}

	/**
	 * Rebuilds groups in the order of the names in ja, reading ja at every index below
	 * groups.length. Where names repeat, the last matching group wins, and a name that matches no
	 * group leaves a null slot.
	 */
	protected void sortGroups(JSONArray ja) throws JSONException {
		int len = groups.length;
		GroupInfo[] newGroups = new NumberGroup.GroupInfo[len];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				if (ComparatorUtils.equals(groups[j].getName(), ja.getString(i))) {
					newGroups[i] = groups[j];
				}
			}
		}
		groups = newGroups;
	}

	/**
	 * 根据名字获取分组
	 */
	public GroupInfo getGroupInfo(String name) {
		if (groups == null) {
			return null;
		}
		int len = groups.length;
		for (int i = 0; i < len; i++) {
			if (ComparatorUtils.equals(groups[i].groupName, name)) {
				return groups[i];
			}
		}
		return null;
	}

	/**
	 * 创建分组
	 * 
	 * @param max
	 *            最大值
	 * @param min
	 *            最小值
	 */
	public void createGroup(double max, double min) {
		// Uses the same stepping as the non-auto path of initGroupAuto and always produces five
		// ranges from the aligned start; the ceiling computed below is replaced by 5.
		double interval = (max - min) / 5;
		double minds;
		if (interval > 160) {
			int bl = (int) interval;
			interval = bl / 100 * 100;
			if (bl < interval) {
				interval += 100;
			}
			minds = (int) min / 100 * 100;
			if (minds > min) {
				minds -= 100;
			}

		} else if (interval > 16) {
			int bl = (int) interval;
			interval = bl / 10 * 10;
			if (bl < interval) {
				interval += 10;
			}
			minds = (int) min / 10 * 10;
			if (minds > min) {
				minds -= 10;
			}

		} else if (interval > 1.6) {
			if ((int) interval < interval) {
				interval += 1;
			}
			minds = (int) min;
			if (minds > min) {
				minds -= 1;
			}

		} else {
			int i = 0;
			double scaled = interval;
			while (Math.abs(scaled) <= 1.6 && scaled != 0) {
				scaled *= 10;
				i++;
			}
			if ((int) scaled != interval * Math.pow(10, i)) {
				interval = ((int) scaled + 1) / Math.pow(10, i);
			}
			double scaledMin = (int) (min * Math.pow(10, i));
			if (scaledMin > min * Math.pow(10, i)) {
				scaledMin -= 1;
			}
			minds = scaledMin / Math.pow(10, i);
		}
		int i = (int) ((max - min) / interval);
		i = (int) i == (max - min) / interval ? (int) i : (int) i + 1;
		//分5组
		i = 5;

		DecimalFormat df = new DecimalFormat("#.##");
		groups = new NumberGroup.GroupInfo[i];
		for (int j = 0; j < i; j++) {
			groups[j] = new NumberGroup.GroupInfo();
			groups[j].min = minds + interval * j;
			groups[j].max = minds + interval * (j + 1);
			groups[j].closemin = true;
			groups[j].closemax = false;
			groups[j].groupName = df.format(groups[j].min) + "到"
					+ df.format(groups[j].max);
		}
		groups[i - 1].closemax = true;

	}

	@Override
	public boolean isNullGroup() {
		return groups == null || groups.length == 0;
	}

	public boolean isAutoGroup() {
		return isAutoGroup;
	}

	/**
	 * @return 分组后的map
	 */
	public Map createGroupedMap(BITableRelation[] column, int join, CubeTable cubeTable, int param) {
		// The range array itself is handed to the cube table, which performs the grouping.
		return cubeTable.createGroupedMap(column, join, groups, param);
	}

	@Override
	public Object clone() {
		try {
			// Object.clone is shallow, so the clone shares the groups array and its GroupInfo
			// objects.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return this;
		}
	}

	/**
	 * 封装数字的分组
	 */
	public static class GroupInfo implements Serializable {
		private static final long	serialVersionUID	= -5100637398294318934L;
		protected String groupName;
		/**
		 * Both ends default to open at the largest finite magnitudes, so an unset bound admits
		 * nearly every value on that side.
		 */
		protected double max = Double.MAX_VALUE;
		protected double min = -Double.MAX_VALUE;
		/**
		 * Both flags default to false, so a range built without them has open ends.
		 */
		protected boolean closemax, closemin;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (closemax ? 1231 : 1237);
			result = prime * result + (closemin ? 1231 : 1237);
			result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());

			long temp;
			temp = Double.doubleToLongBits(max);
			result = prime * result + (int) (temp ^ (temp >>> 32));

			temp = Double.doubleToLongBits(min);
			result = prime * result + (int) (temp ^ (temp >>> 32));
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
			GroupInfo other = (GroupInfo) obj;
			if (closemax != other.closemax)
				return false;
			if (closemin != other.closemin)
				return false;
			if (groupName == null) {
				if (other.groupName != null)
					return false;
			} else if (!ComparatorUtils.equals(groupName, other.groupName))
				return false;

			if (!ComparatorUtils.equals(Double.doubleToLongBits(max), Double.doubleToLongBits(other.max)))
				return false;
			if (Double.doubleToLongBits(min) != Double.doubleToLongBits(other.min))
				return false;
			return true;
		}

		/**
		 * 只有一个数字的分组信息
		 * 
		 * @param d
		 * @return 单组的分组信息
		 */
		public static GroupInfo createOneValueGroup(Number d) {
			// Both ends are d and closed, so the range holds only d.
			GroupInfo groupInfo = new GroupInfo("", d.doubleValue(), true, d.doubleValue(), true);
			return groupInfo;
		}

		/**
		 * 一般的分组信息
		 * 
		 * @param min
		 * @param closemin
		 * @param max
		 * @param closemax
		 * @return 分组信息
		 */
		public static GroupInfo createGroupInfo(double min, boolean closemin, double max, boolean closemax) {
			// The constructor takes max before min, hence the reordered arguments.
			GroupInfo groupInfo = new GroupInfo("", max, closemax, min, closemin);
			return groupInfo;
		}

		protected GroupInfo() {

		}

		protected GroupInfo(String groupName, double max, boolean closemax, double min, boolean closemin) {
			super();
			this.groupName = groupName;
			this.max = max;
			this.closemax = closemax;
			this.min = min;
			this.closemin = closemin;
		}

		public boolean isCloseMax() {
			return closemax;
		}

		public boolean isCloseMin() {
			return closemin;
		}

		public double getMax() {
			return max;
		}

		public double getMin() {
			return min;
		}

		/**
		 * 比该组的最开始的值小
		 * 
		 * @param d
		 * @return true 比该组的最开始的值小
		 */
		private boolean isSmallThanMin(double d) {
			if (closemin) {
				return d < min;
			} else {
				return d <= min;
			}
		}

		/**
		 * 是否在该组里面
		 * 
		 * @param d
		 * @return true 在该组里
		 */
		public boolean contains(double d) {
			// E.g. min 0 closed and max 200 open admit 0 and 199.9 but not 200. NaN fails none of
			// the comparisons and is reported as contained.
			if (closemin) {
				if (d < min) {
					return false;
				}
			} else {
				if (d <= min) {
					return false;
				}
			}
			if (closemax) {
				if (d > max) {
					return false;
				}
			} else {
				if (d >= max) {
					return false;
				}
			}
			return true;
		}

		/**
		 * 比该组的最后的值大
		 * 
		 * @param d
		 * @return true 比该组的最后的值大
		 */
		private boolean isLargeThanMax(double d) {
			if (closemax) {
				return d > max;
			} else {
				return d >= max;
			}
		}

		public String getName() {
			return groupName;
		}

		public boolean isOtherGroup() {
			return false;
		}
	}

	/**
	 * Marks the catch-all slot. With its default bounds it contains every finite value except
	 * ±Double.MAX_VALUE, so wherever sortGroups moves it, getGroupName matches it for any value
	 * not taken by an earlier range.
	 */
	protected class OtherGroupInfo extends GroupInfo {
		private static final long	serialVersionUID	= -2038445870002542770L;

		@Override
		public boolean isOtherGroup() {
			return true;
		}
	}

}
