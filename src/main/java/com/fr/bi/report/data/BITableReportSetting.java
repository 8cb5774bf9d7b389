/*
 * Table report settings read from JSON. The first target group becomes the summary fields, and the
 * first and second dimension groups become the row and column dimensions; further groups are
 * ignored. complex_data x_view and y_view become cross-header lists, and the style object supplies
 * table style, expand, freeze and decimal places. The array and list getters replace null with an
 * empty value on first use, so they never return null.
 */
package com.fr.bi.report.data;

import com.fr.bi.VT4FBI;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;

public class BITableReportSetting extends BIReportSetting  {
	/**
	 * 横向的维度
	 */
	protected String[] row;
	/***
	 * 纵向的维度
	 */
	protected String[] column;
	/**
	 * 度量
	 */
	private String[] sumary;
	/**
	 * 是否扩展
	 */
	private boolean expandAll;

	/**
	 * 是否冻结
	 */
	private boolean freeze;

	/**
	 * 小数位数
	 */
	private int number = 0;

	/**
	 * 线性表复杂表头横向交叉的设置
	 */
	private ArrayList<ArrayList<String>> complex_x_dimension;
	/**
	 * 线性表复杂表头纵向交叉的设置
	 */
	private ArrayList<ArrayList<String>> complex_y_dimension;

	/**
	 * Stays 0 when the style object or its tableStyle key is absent.
	 */
	private int tableStyle;// 决定样式

	/**
	 * 解析设置
	 * @param json
	 * @throws Exception
	 */
	@Override
	public void parseJSON(JSONObject json) throws Exception {
		super.parseJSON(json);
		if(groups_of_targets.length > 0){
			this.sumary = groups_of_targets[0];
		}
		if(groups_of_dimensions.length > 0){
			// row is the same array object as groups_of_dimensions[0], not a copy, so
			// setSelectedSwitchable also changes that group.
			this.row = groups_of_dimensions[0];
		}
		if(groups_of_dimensions.length > 1){
			this.column = groups_of_dimensions[1];
		}
		if(json.has("complex_data")){
			JSONObject complex_data = json.getJSONObject("complex_data");
			if(complex_data.has("x_view")){
				JSONArray x_view = complex_data.getJSONArray("x_view");
				// A fresh list is made on every parse that has x_view, dropping any earlier cross
				// dimensions.
				complex_x_dimension = new ArrayList<ArrayList<String>>();
				for(int i = 0; i < x_view.length(); i++){
					JSONArray temp = x_view.getJSONArray(i);
					ArrayList<String> tep = new ArrayList<String>();
					// Empty inner arrays are skipped, e.g. [["a"],[],["b","c"]] yields
					// [[a],[b,c]].
					if(temp.length() == 0){
						continue;
					}
					for(int j = 0; j < temp.length(); j++){
						tep.add(temp.getString(j));
					}
					complex_x_dimension.add(tep);
				}
			}

			if(complex_data.has("y_view")){
				JSONArray x_view = complex_data.getJSONArray("y_view");
				complex_y_dimension = new ArrayList<ArrayList<String>>();
				for(int i = 0; i < x_view.length(); i++){
					JSONArray temp = x_view.getJSONArray(i);
					ArrayList<String> tep = new ArrayList<String>();
					// Same rule as x_view: empty groups are dropped, not kept as empty lists.
					if(temp.length() == 0){
						continue;
					}
					for(int j = 0; j < temp.length(); j++){
						tep.add(temp.getString(j));
					}
					complex_y_dimension.add(tep);
				}
			}
		}
		if(json.has("style")){
			JSONObject style = json.getJSONObject("style");
			if(style.has("tableStyle")){
				this.tableStyle = style.getInt("tableStyle");
			}
			if(style.has("expand")){
				// Expand is on only when the JSON asks for it and OLAP tables are supported;
				// otherwise it is false even if requested.
				this.expandAll = style.getBoolean("expand") && VT4FBI.supportOLAPTable();
			}

			if(style.has("freeze")){
				this.freeze = style.getBoolean("freeze");
			}
			if(style.has("number")){
				this.number = style.getInt("number");
			}
		}
	}

	/**
	 * (只接受过滤控件的参数)设置选中非targets
	 * @param dimensionID 必须是过滤控件的字段的vt
	 */
	public void setSelectedSwitchable(String dimensionID){
		if (dimensionID != null && row != null) {
			// Only the first row dimension is replaced. Nothing happens when row is null or empty,
			// and because row shares its array with groups_of_dimensions[0], that entry changes as
			// well.
			if(row.length > 0) this.row[0] = dimensionID;
		}
	}

	/**
	 * 获取表格样式
	 * @return
     */
	public int getTableStyle() {
		return tableStyle;
	}

	/**
	 * @return 返回度量字段
	 */
	public String[] getSumary() {
		// Replaced lazily so callers can loop over the result without a null check; getRow and
		// getColumn follow the same rule.
		if(sumary == null){
			sumary = new String[0];
		}
		return sumary;
	}

	/**
	 * @return 横向
	 */
	public String[] getRow() {
		if(row == null){
			row = new String[0];
		}
		return row;
	}

	/**
	 * @return 纵向
	 */
	public String[] getColumn() {
		if(column == null){
			column = new String[0];
		}
		return column;
	}

	/**
	 * @return 横向交叉维度
	 */
	public ArrayList<ArrayList<String>> getComplex_x_dimension(){
		if(complex_x_dimension == null){
			complex_x_dimension = new ArrayList<ArrayList<String>>();
		}
		return this.complex_x_dimension;
	}

	/**
	 * @return 纵向交叉维度
	 */
	public ArrayList<ArrayList<String>> getComplex_y_dimension(){
		if(complex_y_dimension == null){
			complex_y_dimension = new ArrayList<ArrayList<String>>();
		}
		return this.complex_y_dimension;
	}

	/**
	* 是否打开扩展下钻
	* @return
	*/
	public boolean isExpandAll() {
		return expandAll;
	}
	/**
	 * 表格是否冻结
	 * @return
	 */
	public boolean isFreeze() {
		return freeze;
	}

	/**
	 * Returns the decimal place count, 0 when the style gave no number.
	 */
	public int hasNumber(){
		return this.number;
	}
}
