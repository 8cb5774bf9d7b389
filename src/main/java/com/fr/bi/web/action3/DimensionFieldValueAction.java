/*
 * Lists the candidate values of a dimension field for a filter picker and writes them as a JSON
 * array of entries with text, pinyin initials and value. The type parameter picks the source: type
 * 1 gathers year values from every configured column, types 2 and 3 build fixed quarter and month
 * keys, and any other type reads string values of the first column filtered by the keyword.
 * formatDisplayText and fieldValueOf then turn each entry into its label and returned value, and
 * rank chooses ascending (0) or descending order throughout.
 */
package com.fr.bi.web.action3;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.cache.ColumnValueLister;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.pinyin.PinyinHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 维度字段值筛选
 */
public class DimensionFieldValueAction extends BaseDesignAction{

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
		if(info == null){
			return;
		}
		JSONArray ja = new JSONArray();
		
		String configStr = WebUtils.getHTTPRequestParameter(req,"config");//字段
		String typeStr = WebUtils.getHTTPRequestParameter(req,"type");//类型
		String rankStr = WebUtils.getHTTPRequestParameter(req,"rank");//顺序
		
		String keywordStr = WebUtils.getHTTPRequestParameter(req,"keyword");//关键字
		
		String name = WebUtils.getHTTPRequestParameter(req, "name");
		// A missing or non-numeric type makes parseInt throw, while a missing rank defaults to 0,
		// which means ascending.
		int type = Integer.parseInt(typeStr);
		
		int rank = rankStr == null ? 0 : Integer.parseInt(rankStr);
		JSONArray columnsConfig = new JSONArray(configStr);
		int size = columnsConfig.length();
		BIDataColumn[] columns = new BIDataColumn[size];
		for(int i = 0; i < size; i++){
			BIDataColumn column = new BIDataColumn();
			column.parseJSON(columnsConfig.getJSONObject(i));
			columns[i] = column;
		}
		try{
			List list = new ArrayList();
	
			// DateKey下标: 0年, 1季度, 2月
			switch(type){
				case 1:
					// The TreeSet sorts by the chosen comparator and also drops values repeated
					// across columns, so a year present in two columns appears once.
					Set setList = new TreeSet(rank==0?BIBaseConstant.COMPARATOR.COMPARABLE.ASC:BIBaseConstant.COMPARATOR.COMPARABLE.DESC);
					for(BIDataColumn col: columns){
						setList .addAll(ColumnValueLister.getDateValues(col,name,info,rank));
					}
					list.addAll(setList);
					break;
				case 2:
					// Quarters set index 1 to values 1 to 4; for example, a nonzero rank gives 4,
					// 3, 2, 1.
					if(rank == 0){
						for(int i=0;i<4;i++){
							DateKey key  = new DateKey();
							key.set(1,i+1);
							list.add(key);
						}
					} else {
						for(int i=4;i>0;i--){
							DateKey key  = new DateKey();
							key.set(1,i);
							list.add(key);
						}
					}
					break;
				case 3:
					// Months set the zero-based index 2: 0 to 11 ascending, or 11 down to 0 for a
					// nonzero rank.
					if(rank == 0){
						for(int i=0;i<12;i++){
							DateKey key  = new DateKey();
							key.set(2,i);
							list.add(key);
						}
					} else {
						for(int i=12;i>0;i--){
							DateKey key  = new DateKey();
							key.set(2,i-1);
							list.add(key);
						}
					}
					break;
				default:
					list.addAll(ColumnValueLister.getStringValues(columns[0],name,info,keywordStr,rank));
			}
			
			int size$ = list.size();
			for(int i = 0; i < size$; i++){
				Object obj = list.get(i);
				String text = formatDisplayText(obj,type);
				//得到拼音的简写形式 
				String pinyin = PinyinHelper.getShortPinyin(text);
				ja.put(new JSONObject().put("text", text)
						.put("py", pinyin)
						.put("value", fieldValueOf(obj, type)));
			}
			WebUtils.printAsJSON(res,ja);
		}catch(NoneAccessablePrivilegeException ex){
			PrintWriter printer = WebUtils.createPrintWriter(res);
			printer.write("no_privilege");
			printer.flush();
			printer.close();
		}

	}

	/**
	 * 比如说一个没有设置到年季度日的，日期字段，如果要作为条件过滤 需要得到其他年季度月的显示格式
	 */
	private String formatDisplayText(Object obj, int type) {
		if(!(obj instanceof DateKey)){
			return obj.toString();
		}
		if(type == 0 || type == 6 ){
			return obj.toString();
		}
		StringBuffer buf = new StringBuffer();
		switch(type){
			case 1:
				buf.append(((DateKey)obj).get(0)).append("年");
				break;
			case 2:
				DateKey key = (DateKey) obj;
				buf.append("第").append(key.get(1)).append("季度");
				break;
			case 3:
				// The month index is zero-based, so a key holding 0 is shown as 1月份.
				buf.append(((DateKey)obj).get(2)+1).append("月份");
				break;
		}
		return buf.toString();
	}

	/**
	 * For types 1 to 3 this returns the raw DateKey part as a string; for example, month index 0
	 * gives the value 0 next to the label 1月份. Non-date objects and other types pass through
	 * unchanged.
	 */
	private Object fieldValueOf(Object obj, int type) {
		if(!(obj instanceof DateKey)){
			return obj;
		}
		switch(type){
			case 1:
				return  String.valueOf(((DateKey)obj).get(0));
			case 2:
				return  String.valueOf(((DateKey)obj).get(1));
			case 3:
				return  String.valueOf(((DateKey)obj).get(2));
		}
		return obj;
	}

	@Override
	public String getCMD() {
		return "get_dimension_field_value";
	}

}
