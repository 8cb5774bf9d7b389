/*
 * Value key for a date group request, made of the start and end DateKey bounds, the group unit and
 * the sort type. The fields have no setters. equals and hashCode cover all four fields and treat
 * two null bounds as equal, so the key fits use in hash maps.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.index.base.DateKey;

public class DateGetGroupKey {
    private DateKey start;
    private DateKey end;
    private int group;
    private int sortType;
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + group;
		result = prime * result + sortType;
		result = prime * result + ((start == null) ? 0 : start.hashCode());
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
		DateGetGroupKey other = (DateGetGroupKey) obj;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (group != other.group)
			return false;
		if (sortType != other.sortType)
			return false;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (!start.equals(other.start))
			return false;
		return true;
	}
	public DateGetGroupKey(DateKey start, DateKey end, int group, int sortType) {
		super();
		this.start = start;
		this.end = end;
		this.group = group;
		this.sortType = sortType;
	}
	/**
	 * start and end are exposed as the minimum and maximum date keys.
	 */
	public DateKey getMinDateKey(){
        return start;
    }
    public DateKey getMaxDateKey(){
        return end;
    }
    public int getSortType(){
        return sortType;
    }
    public int getGroupDate(){
        return group;
    }
}
