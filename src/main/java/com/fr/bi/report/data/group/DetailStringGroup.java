/*
 * Maps raw text values to configured group names and merges their cube indexes by group.
 * createGroupedMap uses OR to fold each source entry's index into the bucket of every configured
 * group whose value set contains the key. Unmatched values, and values in groups whose default id
 * is "-1", go to the ungroup2OtherName bucket or to "--". getGroupName applies the same lookup to
 * a single key. Both methods rely on groups, ungroup2Other and createConfigGroupMap from the
 * parent, and a null-group configuration returns the input unchanged.
 */
package com.fr.bi.report.data.group;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeLinkedHashMap;
import com.fr.general.ComparatorUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Detail 字段配置文本分组
 */
public class DetailStringGroup extends StringGroup {

	private static final long	serialVersionUID	= 7296332444650522678L;

	@Override
	public CubeCollectionGetter createGroupedMap(CubeCollectionGetter map) {
		// 不分组
		if (isNullGroup()) {
			return map;
		} else {
			// 分组创建map
			CubeLinkedHashMap resultMap = new CubeLinkedHashMap();
			// 配置分组转换set
			Set[] configGroupsMap = createConfigGroupMap();
			// 遍历map加入有组名到index的map
			Iterator mapIt = map.entrySet().iterator();
			// 分组数
			int groupNum = groups.length;
			while (mapIt.hasNext()) {
				Map.Entry entry = (Map.Entry) mapIt.next();
				Object key = entry.getKey();
				GroupValueIndex gvi = (GroupValueIndex) entry.getValue();
				// 当前值是否已分组,已分组显示分组id，未分组显示"--"
				boolean flag = false;
				// 找到当前值组的分组下标，然后放入索引
				for (int i = 0; i < groupNum; i++) {
					Set nowConfigGroup = configGroupsMap[i];
					// 判断是否包含当前值
					if (nowConfigGroup.contains(key.toString())) {
						flag = true;
						String id = groups[i].getDefaultGroup();
						String gName = groups[i].getGroupName();
						// 是否勾选未分组配置至其他,"-1"表示未分组
						if (ungroup2Other == 1 && ComparatorUtils.equals(id, "-1")) {
							GroupValueIndex index = (GroupValueIndex) resultMap.get(ungroup2OtherName);
							// With no source index, the current bucket value is written back,
							// which keeps the key in the linked map but may store null.
							if (gvi == null) {
								resultMap.put(ungroup2OtherName, index);
							} else {
								resultMap.put(ungroup2OtherName, gvi.OR(index));
							}
						} else {
							GroupValueIndex index = (GroupValueIndex) resultMap.get(gName);
							if (gvi == null) {
								resultMap.put(gName, index);
							} else {
								resultMap.put(gName, gvi.OR(index));
							}
						}
					}
				}
				// 当前分组下标没有, 检查未分组是否配置至其他
				if (flag == false) {
					if (ungroup2Other == 1) {
						GroupValueIndex index = (GroupValueIndex) resultMap.get(ungroup2OtherName);
						if (gvi == null) {
							resultMap.put(ungroup2OtherName, index);
						} else {
							resultMap.put(ungroup2OtherName, gvi.OR(index));
						}
					} else {
						// When unmatched values are not sent to other, they gather under "--", and
						// only when there is an index to merge.
						GroupValueIndex index = (GroupValueIndex) resultMap.get("--");
						if (gvi != null) {
							resultMap.put("--", gvi.OR(index));
						}
					}
				}
			}
			// 去除空的组
			CubeLinkedHashMap removeNullGroupMap = new CubeLinkedHashMap();
			Iterator rit = resultMap.entrySet().iterator();
			while (rit.hasNext()) {
				Map.Entry entry = (Map.Entry) rit.next();
				String key = (String) entry.getKey();
				GroupValueIndex gvi = (GroupValueIndex) entry.getValue();
				if (gvi != null) {
					removeNullGroupMap.put(key, gvi);
				}
			}

			return removeNullGroupMap;
		}
	}

	@Override
	public String getGroupName(String key) {
		// 不分组
		if (isNullGroup()) {
			return key;
		} else {// 分组
			int groupNum = groups.length;
			// 配置分组转换set
			Set[] configGroupsMap = createConfigGroupMap();
			boolean flag = false;
			// 找到当前值的分组下标，然后放入索引
			for (int i = 0; i < groupNum; i++) {
				Set nowConfigGroup = configGroupsMap[i];
				// 判断是否包含当前值
				if (nowConfigGroup.contains(key)) {
					flag = true;
					String id = groups[i].getDefaultGroup();
					// 是否勾选未分组配置至其他,"-1"表示未分组
					if (ungroup2Other == 1 && ComparatorUtils.equals(id, "-1")) {
						return ungroup2OtherName;
					} else {
						return groups[i].getGroupName();
					}
				}
			}
			if (flag == false && ungroup2Other == 1) {
				return ungroup2OtherName;
			}
			// 按各分组的值逐个匹配
			for (int i = 0; i < groups.length; i++) {
				for (int j = 0; j < groups[i].getGroupValue().length; j++) {
					if (ComparatorUtils.equals(groups[i].getGroupValue()[j], key)) {
						return groups[i].getGroupName();
					}
				}
			}
			return "--";
		}
	}
}
