/*
 * Wraps a CubeIndexGetter and, when a non-empty null-value index is given, adds one extra group
 * after the wrapped ones. That group's key is null and its rows are that index. Only size, getKey
 * and getGroupValueIndex see the extra group; get, entrySet, previousEntrySet and createKey pass
 * straight to the wrapped getter.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;

import java.util.Map;
import java.util.Set;

/**
 * 在分组之后再加一个“空值”分组，这样排序字段为空的行也能遍历到。
 */
public class CubeIndexGetterWithNullValue<K> implements CubeIndexGetter<K> {

	private CubeIndexGetter<K> getter;
	private GroupValueIndex nullIndex;

	public CubeIndexGetterWithNullValue(CubeIndexGetter<K> getter, GroupValueIndex nullIndex) {
		this.getter = getter;
		// A null or all-empty index is stored as null, which turns the extra group off and leaves
		// size equal to the wrapped size.
		this.nullIndex = nullIndex == null || nullIndex.isAllEmpty() ? null : nullIndex;
	}

	/**
	 * The extra group sits just past the wrapped groups: with 3 wrapped groups, size() is 4 and i
	 * == 3 gives key null and the null index.
	 */
	private boolean isNullPosition(int i) {
		return nullIndex != null && i == getter.size();
	}

	@Override
	public K getKey(int i) {
		return isNullPosition(i) ? null : getter.getKey(i);
	}

	@Override
	public GroupValueIndex getGroupValueIndex(int i) {
		return isNullPosition(i) ? nullIndex : getter.getGroupValueIndex(i);
	}

	@Override
	public GroupValueIndex[] get(K[] keys) {
		return getter.get(keys);
	}

	@Override
	public Set<Map.Entry<K, GroupValueIndex>> entrySet() {
		return getter.entrySet();
	}

	@Override
	public Set<Map.Entry<K, GroupValueIndex>> previousEntrySet() {
		return getter.previousEntrySet();
	}

	@Override
	public int size() {
		return nullIndex == null ? getter.size() : getter.size() + 1;
	}

	@Override
	public K[] createKey(int size) {
		return getter.createKey(size);
	}
}
