/*
 * Column key for a string field that adds an optional StringGroup and a custom order list,
 * sortReg, which is used for sort type 2. Both value-map methods fetch the raw group map. They
 * then return it unchanged, re-sort it by sortReg, or group it and re-sort by sort type 0
 * (ascending), 1 (descending) or 2 (custom). Grouped and custom-ordered maps are cached in the
 * transient resultMap, which both methods return first on later calls. The group and the order
 * list take part in hashCode, equals and clone.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeTreeMap;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.StringGroup;
import com.fr.general.ComparatorUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringColumnKey extends BIFieldColumnKey {

	private static final long serialVersionUID = -1060799170869354224L;
	/**
	 * Values listed in custom order; when it is null, custom ordering falls back to natural order.
	 */
	private String[] sortReg;
	private StringGroup group;

	public void setReg(String[] reg) {
		this.sortReg = reg;
	}

	public StringColumnKey(ColumnKey columnKey,int sortType, String[] reg,StringGroup group) {
		super(columnKey, sortType);
		this.setReg(reg);
		this.group = group;
	}

	@Override
	public boolean hasSelfGroup() {
		return (this.group != null && !this.group.isNullGroup());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + CubeEngineUtils.hashObjects(sortReg);
		result = prime * result + ((group != null)?group.hashCode():0);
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
		StringColumnKey other = (StringColumnKey) obj;
		if (!ComparatorUtils.equals(sortReg, other.sortReg))
			return false;
		if (!ComparatorUtils.equals(group, other.group))
			return false;
		return true;
	}

	/**
	 * Cache shared by both value-map methods. Because it is transient it is not serialised, so a
	 * deserialised key starts with null and rebuilds it.
	 */
	private transient CubeCollectionGetter resultMap;

	@Override
	public CubeCollectionGetter createGeneratingValueMap(BITableDefine td){
		if (resultMap != null) {
			return resultMap;
		}

		// Loads the raw group map, with no relations, from the generating table index.
		CubeCollectionGetter map = GeneratingTableIndexManager.getInstance().getTableIndex(this).loadGroup(this, new BITableRelation[0]);
		//进行分组
		if(group == null || group.isNullGroup()){
			// Without a group, sort type 1 returns the loaded map unchanged and uncached; the
			// iterator method instead walks that map with previousEntrySet.
			if (getSortType() == 1) {
				StringReadGroupMap returnMap = (StringReadGroupMap)map;
				return returnMap == null ? null : returnMap;
			}else if(getSortType() == 2) {
				// 自定义排序
				CubeTreeMap treeMap = new CubeTreeMap(new SortRegComparator());
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					treeMap.put(entry.getKey(), entry.getValue());
				}
				map = treeMap;
				resultMap = treeMap;
			}
			return map == null ? null : map;
		}
		// The group builds its own map from the loaded one. That map is then copied into a tree
		// map ordered by sort type, or kept unsorted for any other type.
		map = group.createGroupedMap(map);




		// This local shadows the field, and the field is set only after the branch below picks the
		// final map.
		CubeCollectionGetter resultMap = map;
		if (getSortType() == 0){
			CubeTreeMap treeMap = new CubeTreeMap(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}else if(getSortType() == 1) {
			CubeTreeMap treeMap = new CubeTreeMap(BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC);
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}else if(getSortType() == 2) {
			// 自定义排序
			CubeTreeMap treeMap = new CubeTreeMap(new SortRegComparator());
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}
		this.resultMap = resultMap;
		return resultMap == null ? null : resultMap;
	}
	@Override
	public Iterator createValueMapIterator(BITableKey key){
		if(resultMap != null){
			return resultMap.entrySet().iterator();
		}
		// Fetched through the cube index manager for the given table key, unlike the generating
		// path.
		CubeCollectionGetter map = CubeIndexManager.getInstance().getGroupCollection(this, key);
		if(group == null || group.isNullGroup()){
			if (getSortType() == 1) {
				// Iterates backwards through previousEntrySet instead of copying into a tree map.
				StringReadGroupMap returnMap = (StringReadGroupMap)map;
				return returnMap == null ? null : returnMap.previousEntrySet().iterator();
			}else if(getSortType() == 2) {
				// 自定义排序
				CubeTreeMap treeMap = new CubeTreeMap(new SortRegComparator());
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					treeMap.put(entry.getKey(), entry.getValue());
				}
				map = treeMap;
				resultMap = treeMap;
			}
			return map == null ? null : map.entrySet().iterator();
		}
		map = group.createGroupedMap(map);



		
		CubeCollectionGetter resultMap = map;
		if (getSortType() == 0){
			CubeTreeMap treeMap = new CubeTreeMap(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}else if(getSortType() == 1) {
			CubeTreeMap treeMap = new CubeTreeMap(BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC);
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}else if(getSortType() == 2) {
			// 自定义排序
			CubeTreeMap treeMap = new CubeTreeMap(new SortRegComparator());
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				treeMap.put(entry.getKey(), entry.getValue());
			}
			resultMap = treeMap;
		}
		this.resultMap = resultMap;
		return resultMap == null ? null : resultMap.entrySet().iterator();
	}
	/**
	 * Non-static, so it reads the enclosing key's current sortReg on every comparison.
	 */
	private class SortRegComparator implements Comparator ,  Serializable{
		private static final long serialVersionUID = 5509530594602823126L;
		@Override
		public int compare(Object lhs, Object rhs) {
			if (sortReg==null) {
				return ComparatorUtils.compare(lhs, rhs);
			}
			int li = getIndex(lhs);
			int ri = getIndex(rhs);
			// Only two unlisted values (both ranked length + 1) fall through to a value
			// comparison; two nulls tie on rank. With {"b","a"}, "x" vs "y" compares by value,
			// while "a" vs "x" compares rank 1 with rank 3.
			if (li == ri && li > sortReg.length) {
				return ComparatorUtils.compare(lhs, rhs);
			}
			return ComparatorUtils.compare(li, ri);
		}
		/**
		 * Listed values rank by their position. Null ranks at length and unlisted values at
		 * length plus one, ordered among themselves by value. With {"b","a"}: "b" is 0, "a" is 1,
		 * null is 2, other values are 3.
		 */
		protected int getIndex(Object obj) {
			int length=sortReg.length;
			for (int i = 0; i < length; i++) {
				if (ComparatorUtils.equals(obj==null?obj:obj.toString(),sortReg[i])) {
					return i;
				}
			}
			return length+(obj == null ? 0 : 1);
		}
	}

	/**
	 * Without a group the filter set holds only the given value. With a group, the group builds
	 * the set from the value and this key.
	 */
	public Set createFilterValueSet(String childValue){
		Set filterValues = null;
		if(group == null || group.isNullGroup()){
			filterValues = new HashSet();
			filterValues.add(childValue);
		}else{
			filterValues = group.createFilterValueSet(childValue, this);
		}
		return filterValues;
	}

	@Override
    public Comparator getComparator() {
		// Any sort type other than 0 or 1 gets the custom-order comparator, which uses natural
		// order when sortReg is null.
		if (getSortType() == 0){
			return BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC;
		}else if(getSortType() == 1) {
			return BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC;
		}else{
			return new SortRegComparator();
		}
	}


	@Override
	public Object clone(){
		// Gives the clone its own group copy and its own sortReg array, so writing into one key's
		// array leaves the other key unchanged.
		StringColumnKey cloned = (StringColumnKey)super.clone();
        if(this.group != null) {
        	cloned.group = (StringGroup) this.group.clone();
        }
        if(this.sortReg != null){
        	cloned.sortReg = (String[])sortReg.clone();
        }
        return cloned;
    }
}
