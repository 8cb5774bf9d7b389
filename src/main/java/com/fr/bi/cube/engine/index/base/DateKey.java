/*
 * Holds a date as five independent int parts (year, season, month, week, day), where -1 marks a
 * part as unset, for use as a filter value and sort key. get and set address the parts by index 0
 * to 4 in that order and change the key in place, while add returns a copy with one part replaced.
 * Keys convert to JSON (unset parts omitted), to XML attributes (all parts written) and to display
 * text. transPara turns a date filter value into a concrete key, and isStartSide picks the start
 * or end of a range.
 */
package com.fr.bi.cube.engine.index.base;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.report.data.filter.value.date.DateFilterValue;
import com.fr.bi.report.data.filter.value.date.DateKeyTargetFilterValue;
import com.fr.bi.report.data.filter.value.date.DateRangeFilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.Set;

public class DateKey implements Comparable, JSONTransform, Serializable, XMLable {

	private static final long serialVersionUID = 8690947797167165430L;
	/**
	 * 日期
	 */
	private int year=-1;
	private int season=-1;
	private int month=-1;
	private int week=-1;
	private int day=-1;
	
	/**
	 * Only stored and returned here; it takes no part in equals, hashCode, compareTo, JSON or XML.
	 */
	private String paraControl;
	
	//标记筛选的日期维度筛选的是起始还是结束，如果是起始是true，结束则是false
	private boolean isStartSide;
	
	/**
	 * 空日期用这个来拟定
	 */
	public static DateKey NULLDATE = new DateKey(-1,-1,-1,-1,-1); 

	/**
	 * Leaves every part at -1, so a fresh key equals NULLDATE until a part is set or parsed.
	 */
	public DateKey(){
		
	}
	
	private DateKey(int year,int season, int month, int week, int day) {
		this.year = year;
		this.season = season;
		this.month = month;
		this.week = week;
		this.day = day;
	}
	
	/**
	 * An index outside 0 to 4 is ignored without error.
	 */
	public void set(int i, int v) {
		switch (i) {
		case 0:
			this.year=v;
			break;
		case 1:
			this.season=v;
			break;
		case 2:
			this.month=v;
			break;
		case 3:
			this.week=v;
			break;
		case 4:
			this.day=v;
			break;
		}
	}
	
	
	public void setParaControl(String paraControl) {
		this.paraControl = paraControl;
	}

	public String getParaControl() {
		return paraControl;
	}
	
	public void setStartSide(boolean isStartSide) {
		this.isStartSide = isStartSide;
	}

	
	/**
	 * Returns a fresh key built from the parts only, or null when the value is neither type, the
	 * chosen range side is null, the set is empty or its first element is null. For a target set,
	 * the key comes from whichever element the set's iterator yields first.
	 */
	public DateKey transPara(DateFilterValue value) {
		//判断值是否为选择的范围，是的话根据起始属性取出起止日期
		if(value instanceof DateRangeFilterValue) {
			DateKey range = isStartSide ? ((DateRangeFilterValue) value).getRange().getStart() : ((DateRangeFilterValue) value).getRange().getEnd();
			if(range != null) {
				return new DateKey(range.year, range.season, range.month, range.week, range.day);
			}
		}
		
		//选择的值的情况
		if(value instanceof DateKeyTargetFilterValue) {
			Set values = ((DateKeyTargetFilterValue) value).getValues();
			if(!values.isEmpty()) {
				DateKey dateValue = (DateKey) values.iterator().next();
				if(dateValue != null){
					return new DateKey(dateValue.year, dateValue.season, dateValue.month, dateValue.week, dateValue.day);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Any other index returns -1, which looks the same as an unset part.
	 */
	public int get(int i) {
		switch (i) {
			case 0:
				return this.year;
			case 1:
				return this.season;
			case 2:
				return this.month;
			case 3:
				return this.week;
			case 4:
				return this.day;
		}	
		return -1;
	}
	
	/**
	 * Leaves this key unchanged. If clone fails, the copy is built through the private
	 * constructor, which does not carry over paraControl or isStartSide, while a clone would.
	 */
	private DateKey setYear(int year) {
		DateKey result=null;
		try {
			result=(DateKey)clone();
			result.year=year;
		} catch (CloneNotSupportedException e) {
			result=new DateKey(year,this.season,this.month,this.week,this.day);
		}
		return result;
	}
	
	private DateKey setSeason(int season) {
		DateKey result=null;
		try {
			result=(DateKey)clone();
			result.season=season;
		} catch (CloneNotSupportedException e) {
			result=new DateKey(this.year,season,this.month,this.week,this.day);
		}
		return result;
	}
	
	private DateKey setMonth(int month) {
		DateKey result=null;
		try {
			result=(DateKey)clone();
			result.month=month;
		} catch (CloneNotSupportedException e) {
			result=new DateKey(this.year,this.season,month,this.week,this.day);
		}
		return result;
	}
	
	private DateKey setWeek(int week) {
		DateKey result=null;
		try {
			result=(DateKey)clone();
			result.week=week;
		} catch (CloneNotSupportedException e) {
			result=new DateKey(this.year,this.season,this.month,week,this.day);
		}
		return result;
	}
	
	private DateKey setDay(int day) {
		DateKey result=null;
		try {
			result=(DateKey)clone();
			result.day=day;
		} catch (CloneNotSupportedException e) {
			result=new DateKey(this.year,this.season,this.month,this.week,day);
		}
		return result;
	}
	
	/**
	 * Replaces the part rather than adding to it: a key with year 2020 given add(2021, 0) yields a
	 * copy with year 2021. A type outside 0 to 4 returns null.
	 */
	public DateKey add(int sum,int type){
		switch (type) {
		case 0:
			return setYear(sum);
		case 1:
			return setSeason(sum);
		case 2:
			return setMonth(sum);
		case 3:
			return setWeek(sum);
		case 4:
			return setDay(sum);
		}
		return null;
	}
	
	/**
	 * tfd 0 writes year, month and day, and 1 to 4 write a single part. Any other code returns an
	 * empty object, as does a swallowed JSONException.
	 */
	public JSONObject toFilterObject(int tfd) {
		JSONObject jo=new JSONObject();
		try {
			switch (tfd) {
			case 0:
				jo.put("year", this.year);
				jo.put("month", this.month);
				jo.put("day", this.day);
				break;
			case 1:
				jo.put("year", this.year);
				break;
			case 2:
				jo.put("season", this.season);
				break;
			case 3:
				jo.put("month", this.month);
				break;
			case 4:
				jo.put("week", this.week);
				break;
			}
		} catch (JSONException e) {
		}
		return jo;
	}
	public String toString(int type) {
		// The text is empty when the key equals NULLDATE, and also when it only shares NULLDATE's
		// hash code.
		if(ComparatorUtils.equals(this, NULLDATE) || this.hashCode() == NULLDATE.hashCode()){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		switch (type) {
		case 0:
			sb.append(year).append("年");
			// Months are stored from zero and shown plus one, so a stored month of 0 prints as 1月.
			sb.append(month + 1).append("月");
			sb.append(day).append("日");
			break;
		case 1:
			sb.append(year).append("年");
			break;
		case 2:
			sb.append("第").append(season).append("季度");
			break;
		case 3:
			sb.append(month + 1).append("月份");
			break;
		case 4:
			sb.append("星期").append(CubeEngineUtils.toChineseWeekday(week));
			break;
		}
		
		return sb.toString();
	}
	/**
	 * Prints all five parts even when unset, so an unset month shows as 0月份.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(year).append("年");
		sb.append(season).append("季度");
		sb.append(month + 1).append("月份");
		sb.append("星期").append(CubeEngineUtils.toChineseWeekday(week));
		sb.append(day).append("天");
		return sb.toString();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Uses exactly the five parts that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + day;
		result = prime * result + season;
		result = prime * result + month;
		result = prime * result + week;
		result = prime * result + year;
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
		DateKey other = (DateKey) obj;
		if (day != other.day)
			return false;
		if (season != other.season)
			return false;
		if (month != other.month)
			return false;
		if (week != other.week)
			return false;
		if (year != other.year)
			return false;
		return true;
	}

	/**
	 * Orders keys by year, then season, month, week and day, so an unset part (-1) sorts before
	 * any set one. A non-DateKey argument fails with ClassCastException.
	 */
	@Override
	public int compareTo(Object arg0) {
		DateKey other=(DateKey)arg0;
		if(this.year>other.year){
			return 1;
		}else if(this.year<other.year){
			return -1;
		}
		if(this.season>other.season){
			return 1;
		}else if(this.season<other.season){
			return -1;
		}
		if(this.month>other.month){
			return 1;
		}else if(this.month<other.month){
			return -1;
		}
		if(this.week>other.week){
			return 1;
		}else if(this.week<other.week){
			return -1;
		}
		if(this.day>other.day){
			return 1;
		}else if(this.day<other.day){
			return -1;
		}
		return 0;
	}
	
	/**
	 * True also when equal, because compareTo < 1 means ≤ 0; largeThan likewise means ≥.
	 */
	public boolean smallThan(DateKey other) {
		return this.compareTo(other)<1;
	}
	
	public boolean largeThan(DateKey other) {
		return this.compareTo(other)>-1;
	}

	/**
	 * The part is boxed, so the set must hold Integer values to match.
	 */
	public boolean notInYears(Set years) {
		return !years.contains(new Integer(this.year));
	}

	public boolean notInSeasons(Set seasons) {
		return !seasons.contains(new Integer(this.season));
	}

	/**
	 * Compares the stored zero-based month, so the set must use the same numbering.
	 */
	public boolean notInMonths(Set months) {
		return !months.contains(new Integer(this.month));
	}

	/**
	 * Overwrites only the parts present in the object; absent parts keep their current values.
	 */
	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		if(jo.has("year")){
			this.year=jo.getInt("year");
		}
		if(jo.has("season")){
			this.season=jo.getInt("season");
		}
		if(jo.has("month")){
			this.month=jo.getInt("month");
		}
		if(jo.has("week")){
			this.week=jo.getInt("week");
		}
		if(jo.has("day")){
			this.day=jo.getInt("day");
		}
		
	}

	/**
	 * Unset parts are left out, so parsing the result into a fresh key restores them as -1.
	 */
	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo=new JSONObject();
		if(this.year!=-1){
			jo.put("year", this.year);
		}
		if(this.season!=-1){
			jo.put("season", this.season);
		}
		if(this.month!=-1){
			jo.put("month", this.month);
		}
		if(this.week!=-1){
			jo.put("week", this.week);
		}
		if(this.day!=-1){
			jo.put("day", this.day);
		}
		return jo;
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.attr("year", this.year)
		.attr("season", this.season)
		.attr("month", this.month)
		.attr("week", this.week)
		.attr("day", this.day)
		.end();
	}

	/**
	 * A missing attribute becomes 0, not -1, which is a valid month rather than an unset marker.
	 */
	@Override
	public void readXML(XMLableReader reader) {
		this.year=reader.getAttrAsInt("year", 0);
		this.season=reader.getAttrAsInt("season", 0);
		this.month=reader.getAttrAsInt("month", 0);
		this.week=reader.getAttrAsInt("week", 0);
		this.day=reader.getAttrAsInt("day", 0);
	}
	

	/**
	 * When both level codes are equal, all five parts must match. Otherwise tltemp picks the
	 * branch: 1 compares years, 2 and 3 compare seasons or months, and 0 applies every check that
	 * tl calls for. Combinations that no branch handles count as intersecting.
	 */
	public boolean belongsToOrHasIntersection(int tl, DateKey date, int tltemp) {
		if (tltemp == tl) {
			 return year== date.year && season == date.season && month == date.month && week == date.week && day == date.day;
		}
		if(tltemp == 1){
			if(tl==1 || tl==0){
				return year== date.year;
			}
			return true;
		}
		if(tltemp == 2){
			if(tl==2){
				return season == date.season;
			} else if(tl==3){
				// Derives this key's season from its zero-based month: month 4 gives 4/3 + 1 =
				// season 2.
				int s = (int)(month/3) + 1;
				return s == date.season;
			}
			return true;
		}
		if(tltemp == 3){
			if(tl==3){
				return  month == date.month;
			} else if(tl==2){
				// Here the season comes from the argument's month and is compared with this key's
				// season, for example month 11 gives 11/3 + 1 = 4.
				int m = (int)(date.month/3) + 1;
				return  season == m ;
			}
			return true;
		}
		if(tltemp == 0){
			if((tl==1 || tl==0) && year!= date.year){
				return false;
			}
			if(tl==3 && month!= date.month){
				return false;
			}
			if(tl==2){
				// A full-date key matches a season-level date only when the date's month falls in
				// this key's season.
				int s = (int)(date.month/3) + 1;
				if(season != s ){
					 return false;
				}
			}
			return true;
		}
		// Any other tltemp, such as 4, is treated as intersecting.
		return true;
	}
    
}
