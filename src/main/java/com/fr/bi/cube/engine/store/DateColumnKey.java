/*
 * Column key for a date field grouped by a date unit. It adds an int group that takes part in
 * equality and hashing and chooses how a displayed group label is parsed back into a DateKey.
 * Group collections come from the cube index manager as for other column keys. The key reports
 * that it groups itself, is never treated as super large by the no-argument check, and uses the
 * null date as its empty-group value.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.data.BITableKey;

import java.util.Iterator;

/**
 * Date时间类型的ColumnKey
 */
public class DateColumnKey extends BIFieldColumnKey {

    private static final long serialVersionUID = -4451239468202026261L;

    /**
     * Set from the constructors' year argument. getDateValueFromString reads it as the label
     * format selector, 0 to 4.
     */
    private int group;

    public DateColumnKey(int year, int g){
        super(null,g);
        this.group = year;
    }

    public DateColumnKey(ColumnKey key,int year, int g){
        super(key,g);
        this.group = year;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    @Override
    public Iterator createValueMapIterator(BITableKey from) {
    	CubeCollectionGetter getter = CubeIndexManager.getInstance().getGroupCollection(this, from);
    	return getter == null ? null : getter.entrySet().iterator();
    }

    @Override
    public CubeCollectionGetter createValueMap(BITableKey from){
        return CubeIndexManager.getInstance().getGroupCollection(this, from);
    }

    public int getGroupDate(){
        return group;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + group;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        DateColumnKey other = (DateColumnKey) obj;
        if (this.group != other.group) {
            return false;
        }
        return true;
    }

    /**
     * Parses a label by the markers of its format. With group 0, "2015年3月8日" sets year 2015, month
     * 2 (zero-based) and day 8. Group 2 reads the number between 第 and 季度 as the quarter, and
     * group 3 turns "3月份" into month 2. For groups 0, 1 and 3 a missing marker makes indexOf
     * return -1, so substring throws.
     */
    public DateKey getDateValueFromString(String valueName){
        DateKey dateKey = new DateKey();
        // DateKey fields: 0 year, 1 quarter, 2 month, 3 weekday, 4 day
        switch (group){
            case 0:
                String tempYMD = valueName;
                int yearIndex = tempYMD.indexOf("年");
                int year = Integer.parseInt(tempYMD.substring(0, yearIndex));
                dateKey.set(0, year);
                tempYMD = tempYMD.substring(yearIndex+1);
                int monthIndex = tempYMD.indexOf("月");
                dateKey.set(2, Integer.parseInt(tempYMD.substring(0, monthIndex))-1);
                tempYMD = tempYMD.substring(monthIndex+1);
                int dayIndex = tempYMD.indexOf("日");
                dateKey.set(4, Integer.parseInt(tempYMD.substring(0, dayIndex)));
                break;
            case 1:
                String tempY = valueName;
                int yearIndex2 = tempY.indexOf("年");
                dateKey.set(0, Integer.parseInt(tempY.substring(0, yearIndex2)));
                break;
            case 2:
                String tempYQ = valueName;
                int seasonIndex = tempYQ.indexOf("季度");
                dateKey.set(1, Integer.parseInt(tempYQ.substring(tempYQ.indexOf("第")+1, seasonIndex)));
                break;
            case 3:
                String tempYM = valueName;
                int monthIndex2 = tempYM.indexOf("月份");
                dateKey.set(2, Integer.parseInt(tempYM.substring(0, monthIndex2))-1);
                break;
            case 4:
                String temp = valueName;
                // Weekday labels skip the two characters of 星期 and pass the rest to
                // parseChineseWeekday. A result of -1 leaves the weekday unset, and a group
                // outside 0 to 4 returns an empty DateKey.
                int weekIndex = temp.indexOf("星期");
                temp = temp.substring(weekIndex+2,temp.length());
                int day_of_week = CubeEngineUtils.parseChineseWeekday(temp);
                if (day_of_week != -1) {
                    dateKey.set(3, day_of_week);
                }
                break;
        }
        return dateKey;
    }

    @Override
    public boolean hasSelfGroup() {
        return true;
    }

    /**
     * Date keys never load their group for this check.
     */
    @Override
    public boolean isSupperLargeGroup() {
        return false;
    }

    /**
     * 用于构造空值对应的分组
     */
    @Override
    public Object createEmptyValue(){
		return DateKey.NULLDATE;
	}
}
