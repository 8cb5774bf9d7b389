/*
 * Caches query groups, cross-table calculators and page providers in one shared instance. Each
 * getter is synchronized and goes through get, which calls the caller's creator only when the key
 * is missing. release empties all three maps and frees any value that needs it, so the next
 * request builds afresh.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.cache.CrossNodeCache;
import com.fr.bi.cube.engine.cache.NodeTreeBuilder;
import com.fr.bi.data.BITableKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the groups built by queries, so that queries over the same columns and rows share them.
 */
public class GroupManager {

    /**
     * Created when the class loads; getGroupManager always returns this one instance.
     */
    private static GroupManager manager = new GroupManager();

    private Map<GroupKey, NodeTreeBuilder> groups = new HashMap<GroupKey, NodeTreeBuilder>();
    private Map<CrossCalculatorKey, CrossNodeCache> crossCalculators = new HashMap<CrossCalculatorKey, CrossNodeCache>();
    private Map<PageGroupKey, PageProvider> pages = new HashMap<PageGroupKey, PageProvider>();

    public static GroupManager getGroupManager() {
        return manager;
    }

    public synchronized NodeTreeBuilder getGroup(BITableKey base, ColumnKey[] sonKeys, ValueCreater<NodeTreeBuilder> creater) {
        return get(groups, new GroupKey(base, sonKeys), creater);
    }

    public synchronized CrossNodeCache getCrossCalclator(CrossCalculatorKey key, ValueCreater<CrossNodeCache> creater) {
        return get(crossCalculators, key, creater);
    }

    public synchronized PageProvider getGroupPages(PageGroupKey key, ValueCreater<PageProvider> creater) {
        return get(pages, key, creater);
    }

    /**
     * A null from the creator is not stored, so the next request for that key calls the creator
     * again.
     */
    private static <K, V> V get(Map<K, V> map, K key, ValueCreater<V> creater) {
        V value = map.get(key);
        if (value == null) {
            value = creater.createNewObject();
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    /**
     * Drops every group, releasing those that hold resources.
     */
    public synchronized void release() {
        // Values are copied out and the maps cleared before releasing, so no released value can
        // still be served from a map.
        List<Object> values = new ArrayList<Object>(groups.values());
        values.addAll(crossCalculators.values());
        values.addAll(pages.values());
        groups.clear();
        crossCalculators.clear();
        pages.clear();
        for (Object value : values) {
            if (value instanceof NeedRelease) {
                ((NeedRelease) value).release();
            }
        }
    }

    /**
     * After the cube is rebuilt the groups are out of date; they are built again when asked for.
     */
    public void reCalculateGroups() {
        release();
    }
}
