/*
 * Column key for a numeric field that carries an optional NumberGroup. When the group is present
 * and not a null group, group info and value iteration are delegated to it. Otherwise both return
 * null. The group also takes part in hashCode and equals, so two keys on the same column with
 * different groupings are distinct.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.general.ComparatorUtils;

import java.util.Iterator;

public class NumberColumnKey extends BIFieldColumnKey {

	private static final long serialVersionUID = 3390820525586731145L;
	protected NumberGroup group;
	
	public NumberGroup.GroupInfo getGroupInfo(String key) {
		if (group == null || group.isNullGroup()) {
			return null;
		}
		return group.getGroupInfo(key);

	}
	
	public NumberColumnKey(ColumnKey columnKey, int sortType, NumberGroup group) {
		super(columnKey, sortType);
		this.group = group;
	}


	@Override
    public Iterator createValueMapIterator(BITableKey tableKey){
		if (group == null || group.isNullGroup()) {
			return null;
		}
		CubeTable tkv = CubeIndexManager.getInstance().getTableIndex(this);
		// Builds the grouped map from the table's relation list, this column's index in the cube
		// table and the sort type, then iterates its entries.
		return group.createGroupedMap(getRelationList(tableKey), getColumnIndex(tkv), tkv, getSortType())
				.entrySet().iterator();
		
	}

	public NumberGroup getGroup() {
		return group;
	}


	public void setGroup(NumberGroup group) {
		this.group = group;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((group == null) ? 0 : group.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		NumberColumnKey other = (NumberColumnKey) obj;
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (!ComparatorUtils.equals(group,other.group))
			return false;
		return true;
	}

	@Override
	public boolean hasSelfGroup() {
		return true;
	}
    
    
    @Override
    public boolean isSupperLargeGroup() {
        // Only an ungrouped key is checked: it sizes the group collection fetched for a clone of
        // this key, and more than 20000 counts as too large. A grouped key never does.
        if(group == null || group.isNullGroup()){
        	return CubeIndexManager.getInstance().getGroupCollection((ColumnKey) clone(), createKey()).size() > 20000;
        }
        return false;
    }

	
	

}
