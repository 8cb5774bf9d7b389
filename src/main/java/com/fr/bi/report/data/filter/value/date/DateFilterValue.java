/*
 * Date conditions with an optional bound parameter, which getPara names and transPara resolves
 * from a map.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.bi.report.data.target.filter.TargetFilter;

import java.util.List;
import java.util.Map;

public interface DateFilterValue extends FilterValue {
	
	/**
	 * 数据准备期间把参数翻译了
	 */
	public void transPara(Map<String, List<TargetFilter>> map);

	/**
	 * 返回绑定的参数
	 */
	public String getPara();
}
