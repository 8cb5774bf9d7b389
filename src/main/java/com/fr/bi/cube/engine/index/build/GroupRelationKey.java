/*
 * Map key identifying a number grouping by its group info, group index and relation path. Equality
 * and hashing use all three fields, the relations compared element by element.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.report.data.group.NumberGroup;

import java.util.Arrays;

/**
 * 保证分组的唯一性
 */
public class GroupRelationKey {


	private NumberGroup.GroupInfo groupInfo;
	private int groupIndex;
	private BITableRelation[] relations;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + groupIndex;
		result = prime * result + ((groupInfo == null) ? 0 : groupInfo.hashCode());
		result = prime * result + Arrays.hashCode(relations);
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
		GroupRelationKey other = (GroupRelationKey) obj;
		if (groupIndex != other.groupIndex)
			return false;
		if (groupInfo == null) {
			if (other.groupInfo != null)
				return false;
		} else if (!groupInfo.equals(other.groupInfo))
			return false;
		if (!Arrays.equals(relations, other.relations))
			return false;
		return true;
	}

	/**
	 * Stores the relations array itself rather than a copy, so it must not be modified while this
	 * key is in a map.
	 */
	public GroupRelationKey(NumberGroup.GroupInfo groupInfo, int groupIndex, BITableRelation[] relations) {
		this.groupInfo = groupInfo;
		this.groupIndex = groupIndex;
		this.relations = relations;
	}

}
