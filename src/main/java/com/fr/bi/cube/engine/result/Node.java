/*
 * A group-by result tree node: a group value, ordered children, and an insertion-ordered,
 * synchronized map of summary values keyed by target keys. Most transforms (page, range, filter,
 * sort, merge, target extraction) build a new tree from copies of the nodes and then call
 * linkLevels, which relinks siblings across each whole level, so a node's sibling can belong to
 * another parent. sumary recomputes parent values from children bottom-up, and createCrossHeader
 * turns a tree into CrossHeader nodes for a cross table.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.ColumnkeyGVIGetter;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.general.NameObject;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组结果树的节点：一个分组值，它的子分组，和各指标在该分组上的汇总值。
 */
public class Node implements SumaryContainer {

	private static final int PAGE_SIZE = 20;

	protected ColumnKey key;
	protected Object data;
	/**
	 * Volatile so links set by one thread are seen by readers on others.
	 */
	private volatile Node parent;
	private volatile Node sibling;
	/**
	 * addChild locks this list while appending and linking.
	 */
	protected List<Node> childs = new ArrayList<Node>();
	private GroupValueIndex index;
	private ColumnkeyGVIGetter getter;
	/**
	 * Insertion order matters: getSumaryValue(int) reads values by position.
	 */
	private Map<Object, Object> sumaryValue = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

	public Node(ColumnKey key, Object data) {
		this.key = key;
		this.data = data;
	}

	public ColumnKey getKey() {
		return key;
	}

	public Object getData() {
		return data;
	}

	public Object getShowValue() {
		return data;
	}

	public void addChild(Node child) {
		synchronized (childs) {
			// The previous last child is linked to the new one; links across parents are left to
			// linkLevels.
			if (!childs.isEmpty()) {
				childs.get(childs.size() - 1).setSibling(child);
			}
			child.setParent(this);
			childs.add(child);
		}
	}

	public Node getChild(int i) {
		// An out-of-range index gives null instead of an exception.
		return i >= 0 && i < childs.size() ? childs.get(i) : null;
	}

	public Node getChild(Object data) {
		// Linear scan with ComparatorUtils.equals; with duplicate data the first match wins.
		for (int i = 0, len = getChildLength(); i < len; i++) {
			Node n = getChild(i);
			if (n != null && ComparatorUtils.equals(n.getData(), data)) {
				return n;
			}
		}
		return null;
	}

	public List<Node> getChilds() {
		return childs;
	}

	public int getChildLength() {
		return childs.size();
	}

	public boolean isEmptyChilds() {
		return getChildLength() == 0;
	}

	public Node getFirstChild() {
		return getChild(0);
	}

	public Node getLastChild() {
		// With no children this asks for index -1 and so gets null.
		return getChild(getChildLength() - 1);
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public Node getSibling() {
		return sibling;
	}

	public void setSibling(Node sibling) {
		this.sibling = sibling;
	}

	public void setIndex(GroupValueIndex index) {
		this.index = index;
	}

	public GroupValueIndex getIndex() {
		return index;
	}

	public void setGetter(ColumnkeyGVIGetter getter) {
		this.getter = getter;
	}

	public ColumnkeyGVIGetter getCKGVIgetter() {
		return getter;
	}

	@Override
	public GroupValueIndex getIndex4Cal() {
		return getter == null ? null : getter.getCalValue();
	}

	@Override
	public Number getSumaryValue(Object key) {
		Object v = sumaryValue.get(key);
		// A stored value that is not a Number reads as null.
		return v instanceof Number ? (Number) v : null;
	}

	/**
	 * 按放入的顺序取第position个汇总值
	 */
	public Number getSumaryValue(int position) {
		// Position 0 is the first key put; putting an existing key again keeps its position, and a
		// position past the end gives null.
		synchronized (sumaryValue) {
			int i = 0;
			for (Object v : sumaryValue.values()) {
				if (i++ == position) {
					return v instanceof Number ? (Number) v : null;
				}
			}
		}
		return null;
	}

	@Override
	public void setSumaryValue(Object key, Object value) {
		// A null value removes the key, so absent and null read the same and getSumarySize drops.
		if (value == null) {
			sumaryValue.remove(key);
		} else {
			sumaryValue.put(key, value);
		}
	}

	public void addSummaryValue(Object key, Number value) {
		setSumaryValue(key, value);
	}

	public int getSumarySize() {
		return sumaryValue.size();
	}

	public Iterator getSumValueIteratorForMining() {
		synchronized (sumaryValue) {
			// The entry list is built under the lock, so the caller iterates outside it.
			return new ArrayList<Map.Entry<Object, Object>>(sumaryValue.entrySet()).iterator();
		}
	}

	/**
	 * 子节点该指标值的平均
	 */
	public Double getAllChildAVGValue(TargetGettingKey key) {
		double sum = 0;
		int count = 0;
		// Children without a value are skipped: values 2, none, 4 give 3.0; no values at all give
		// null.
		for (Node n : childs) {
			Number v = n.getSumaryValue(key);
			if (v != null) {
				sum += v.doubleValue();
				count++;
			}
		}
		return count == 0 ? null : new Double(sum / count);
	}

	/**
	 * 新建没有子节点和汇总值的节点，带上分组值、index和getter
	 */
	private Node createEmptyCopy() {
		Node n = new Node(key, data);
		// The index and getter are shared with the new node, not copied.
		n.index = index;
		n.getter = getter;
		return n;
	}

	private Node copyWithValues() {
		Node n = createEmptyCopy();
		synchronized (sumaryValue) {
			n.sumaryValue.putAll(sumaryValue);
		}
		return n;
	}

	/**
	 * 整棵子树复制，兄弟节点按层重新连接
	 */
	private Node deepCopy() {
		Node n = copyWithValues();
		for (Node c : getChilds()) {
			// Each copied child is appended through addChild, which links it to the previous copy.
			n.addChild(c.deepCopy());
		}
		return n;
	}

	public Node createCloneNode() {
		Node n = copyWithValues();
		// The new node shares the same child nodes, parent and sibling; the children's parent
		// still points at this node.
		n.childs.addAll(childs);
		n.parent = parent;
		n.sibling = sibling;
		return n;
	}

	/**
	 * 只留k对应的值，并改用k存放
	 */
	public Node createNewTargetValueNode(TargetGettingKey k) {
		Node n = copyTargetValue(k);
		linkLevels(n);
		return n;
	}

	private Node copyTargetValue(TargetGettingKey k) {
		Node n = createEmptyCopy();
		// Lookup order is the target key, then k itself, then the overridable getSumaryValue,
		// through which a RootNodeChild falls back to its root.
		Object v = sumaryValue.get(k.getTargetKey());
		if (v == null) {
			v = sumaryValue.get(k);
		}
		if (v == null) {
			v = getSumaryValue(k.getTargetKey());
		}
		n.setSumaryValue(k, v);
		for (Node c : getChilds()) {
			n.addChild(c.copyTargetValue(k));
		}
		return n;
	}

	/**
	 * 按分组值合并两棵树，other的值以k放入
	 */
	public Node OrMerge(Node other, TargetGettingKey k) {
		if (other == null) {
			return this;
		}
		Node n = mergeNode(other, k);
		linkLevels(n);
		return n;
	}

	private Node mergeNode(Node other, TargetGettingKey k) {
		Node n = copyWithValues();
		if (other != null) {
			// Other's value is stored under k; a missing one removes k from the copy.
			n.setSumaryValue(k, other.getSumaryValue(k));
		}
		List<Node> merged = new ArrayList<Node>();
		// Keyed by group value, so of several children in other with equal data only the last is
		// kept.
		Map<Object, Node> others = new LinkedHashMap<Object, Node>();
		if (other != null) {
			for (Node c : other.getChilds()) {
				others.put(c.getData(), c);
			}
		}
		for (Node c : getChilds()) {
			// Matched children are removed from others, leaving groups found only in other;
			// children without a match keep just their own values.
			merged.add(c.mergeNode(others.remove(c.getData()), k));
		}
		boolean added = !others.isEmpty();
		for (Node c : others.values()) {
			// Groups only in other are added with only the value for k.
			merged.add(c.copyTargetValue(k));
		}
		// Re-sorted only when new groups were added, with the first child's key comparator;
		// otherwise this node's order stays.
		if (added && !merged.isEmpty() && merged.get(0).key != null) {
			final Comparator c = merged.get(0).key.getComparator();
			Collections.sort(merged, new Comparator<Node>() {
				@Override
				public int compare(Node o1, Node o2) {
					return c.compare(o1.getData(), o2.getData());
				}
			});
		}
		for (Node c : merged) {
			n.addChild(c);
		}
		return n;
	}

	/**
	 * page从1开始，每页20个第一层节点；-1为全部
	 */
	public Node createPageNode(int page) {
		// Page 0 or below, including -1, returns this tree unpaged and uncopied.
		if (page < 1) {
			return this;
		}
		// Example: page 3 takes children 40 to 59.
		return createRangeNode((page - 1) * PAGE_SIZE, PAGE_SIZE);
	}

	public Node createPageNode(int page, int shift) {
		// Example: page 2 with shift 5 gives start 35 and children 35 to 54; a shift larger than
		// page * 20 starts at 0.
		return createRangeNode(Math.max(page * PAGE_SIZE - shift, 0), PAGE_SIZE);
	}

	public Node createBeforeCountNode(int count) {
		return createRangeNode(0, count);
	}

	private Node createRangeNode(int start, int count) {
		Node n = copyWithValues();
		// end is capped by the child count, so a short list gives fewer children and a start past
		// the end gives none.
		int end = Math.min(getChildLength(), start + count);
		for (int i = start; i < end; i++) {
			n.addChild(getChild(i).deepCopy());
		}
		linkLevels(n);
		return n;
	}

	public CrossHeader createCrossHeader() {
		// The header takes the group value, index and getter; values and children are converted
		// recursively.
		CrossHeader h = new CrossHeader(key, data, index);
		h.setGetter(getter);
		synchronized (sumaryValue) {
			for (Map.Entry<Object, Object> e : sumaryValue.entrySet()) {
				h.setSumaryValue(e.getKey(), e.getValue());
			}
		}
		for (Node c : getChilds()) {
			h.addChild(c.createCrossHeader());
		}
		return h;
	}

	/**
	 * 第i层的子节点按dims[i]的结果过滤，过滤后没有子节点的分组不再显示
	 */
	public Node createResultFilterNode(BIDimension[] dims, Map<String, TargetGettingKey> keys) {
		Map<String, TargetGettingKey> k = keys == null ? new HashMap<String, TargetGettingKey>() : keys;
		Node n = filterByDimension(dims, 0, k);
		linkLevels(n);
		return n;
	}

	private Node filterByDimension(BIDimension[] dims, int level, Map<String, TargetGettingKey> keys) {
		Node n = copyWithValues();
		for (Node c : getChilds()) {
			// dims[level] filters the children of this level; a null or too short dims leaves the
			// level unfiltered.
			if (dims != null && level < dims.length && dims[level] != null && !dims[level].showNode(c, keys)) {
				continue;
			}
			Node fc = c.filterByDimension(dims, level + 1, keys);
			// A passing leaf is kept, and an inner node is kept only if some child survived.
			if (c.isEmptyChilds() || !fc.isEmptyChilds()) {
				n.addChild(fc);
			}
		}
		return n;
	}

	/**
	 * 最底层的节点按各指标的过滤条件过滤
	 */
	public Node createResultFilterNode(Map<String, ? extends NumberFilterValue> filterMap, Map<String, TargetGettingKey> keys) {
		if (filterMap == null || filterMap.isEmpty()) {
			// No filters returns this tree itself, not a copy.
			return this;
		}
		Node n = filterByTarget(filterMap, keys);
		linkLevels(n);
		return n;
	}

	private Node filterByTarget(Map<String, ? extends NumberFilterValue> filterMap, Map<String, TargetGettingKey> keys) {
		Node n = copyWithValues();
		for (Node c : getChilds()) {
			// Only leaves are tested; an inner node stays only when some leaf under it stays.
			if (c.isEmptyChilds()) {
				if (showByTarget(c, filterMap, keys)) {
					n.addChild(c.copyWithValues());
				}
			} else {
				Node fc = c.filterByTarget(filterMap, keys);
				if (!fc.isEmptyChilds()) {
					n.addChild(fc);
				}
			}
		}
		return n;
	}

	private static boolean showByTarget(Node leaf, Map<String, ? extends NumberFilterValue> filterMap, Map<String, TargetGettingKey> keys) {
		for (Map.Entry<String, ? extends NumberFilterValue> e : filterMap.entrySet()) {
			TargetGettingKey k = keys == null ? null : keys.get(e.getKey());
			// Every filter must pass; a filter that is null or whose name has no key is ignored.
			if (e.getValue() != null && k != null && !e.getValue().showNode(leaf, k)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 每层按维度的排序：0升序，1降序，其它不排；设了排序指标时按该指标的值排
	 */
	public Node createSortedNode(BIDimension[] dims, Map<String, TargetGettingKey> keys) {
		Node n = sortByDimension(dims, 0, keys);
		linkLevels(n);
		return n;
	}

	private Node sortByDimension(BIDimension[] dims, int level, Map<String, TargetGettingKey> keys) {
		Node n = copyWithValues();
		List<Node> list = new ArrayList<Node>();
		for (Node c : getChilds()) {
			list.add(c.sortByDimension(dims, level + 1, keys));
		}
		if (dims != null && level < dims.length && dims[level] != null) {
			BIDimension dim = dims[level];
			// The sort target name is looked up in keys; when it is missing, sortNodes orders by
			// group value.
			TargetGettingKey tk = dim.getSortTarget() == null || keys == null ? null : keys.get(dim.getSortTarget());
			sortNodes(list, dim.getSortType(), tk);
		}
		for (Node c : list) {
			n.addChild(c);
		}
		return n;
	}

	/**
	 * 每层都按指标sort.getName()的值排，sort.getObject()为方向
	 */
	public Node createSortedNode(NameObject sort, Map<String, TargetGettingKey> keys) {
		// Returns this tree itself when there is no sort or no key for its name; sort.getObject()
		// must be an Integer.
		if (sort == null || keys == null || keys.get(sort.getName()) == null) {
			return this;
		}
		Node n = sortByTarget(keys.get(sort.getName()), ((Integer) sort.getObject()).intValue());
		linkLevels(n);
		return n;
	}

	private Node sortByTarget(TargetGettingKey tk, int type) {
		Node n = copyWithValues();
		List<Node> list = new ArrayList<Node>();
		for (Node c : getChilds()) {
			list.add(c.sortByTarget(tk, type));
		}
		sortNodes(list, type, tk);
		for (Node c : list) {
			n.addChild(c);
		}
		return n;
	}

	private static void sortNodes(List<Node> list, final int type, final TargetGettingKey tk) {
		// Types other than 0 and 1, or an empty list, leave the order unchanged.
		if ((type != 0 && type != 1) || list.isEmpty()) {
			return;
		}
		// The comparator comes from the first node's key; with neither a key nor a target there is
		// nothing to sort by.
		final Comparator dataComparator = list.get(0).key == null ? null : list.get(0).key.getComparator();
		if (tk == null && dataComparator == null) {
			return;
		}
		Collections.sort(list, new Comparator<Node>() {
			@Override
			public int compare(Node o1, Node o2) {
				int r;
				if (tk != null) {
					Number v1 = o1.getSumaryValue(tk);
					Number v2 = o2.getSumaryValue(tk);
					// Missing values count as negative infinity: first when ascending, last when
					// descending.
					double d1 = v1 == null ? Double.NEGATIVE_INFINITY : v1.doubleValue();
					double d2 = v2 == null ? Double.NEGATIVE_INFINITY : v2.doubleValue();
					r = Double.compare(d1, d2);
				} else {
					// 维度的比较器已按排序方向比较
					return dataComparator.compare(o1.getData(), o2.getData());
				}
				return type == 0 ? r : -r;
			}
		});
	}

	/**
	 * 由剩下的子节点重算各层的汇总
	 */
	public Node sumary(TargetGettingKey[] keys) {
		if (keys == null) {
			return this;
		}
		// Children are summed first; leaves keep their own values and only inner nodes get new
		// ones.
		for (Node c : getChilds()) {
			c.sumary(keys);
		}
		if (!isEmptyChilds()) {
			for (int i = 0; i < keys.length; i++) {
				setSumaryValue(keys[i], keys[i].getTargetKey().calculateChildNodes(keys[i], getChilds()));
			}
		}
		return this;
	}

	/**
	 * 叶子节点数
	 */
	public int getTotalLength() {
		// Example: a root with children a (two leaves) and leaf b gives 3, and with totals 1 + (1
		// + 2) + 1 = 5.
		if (isEmptyChilds()) {
			return 1;
		}
		int len = 0;
		for (Node c : getChilds()) {
			len += c.getTotalLength();
		}
		return len;
	}

	/**
	 * 叶子节点数加上每个有子节点的节点的汇总
	 */
	public int getTotalLengthWithSumary() {
		if (isEmptyChilds()) {
			return 1;
		}
		int len = 1;
		for (Node c : getChilds()) {
			len += c.getTotalLengthWithSumary();
		}
		return len;
	}

	/**
	 * 只算展开的部分：收起的节点占一格
	 */
	public int getTotalLengthWithSumary(NodeExpander ex) {
		// A null expander means collapsed and counts 1; a child whose show value finds no expander
		// is collapsed too.
		if (isEmptyChilds() || ex == null) {
			return 1;
		}
		int len = 1;
		for (Node c : getChilds()) {
			len += c.getTotalLengthWithSumary(ex.getChildExpanderByName(c.getShowValue()));
		}
		return len;
	}

	public JSONObject toJSONObject(BIDimension[] rowDims, TargetGettingKey[] keys, int page) throws Exception {
		// Paging is applied first; page 0 or below writes the whole tree.
		Node n = createPageNode(page);
		return n.createJSON(rowDims, keys, 0);
	}

	private JSONObject createJSON(BIDimension[] dims, TargetGettingKey[] keys, int level) throws Exception {
		JSONObject jo = new JSONObject();
		if (level > 0) {
			BIDimension dim = dims != null && level - 1 < dims.length ? dims[level - 1] : null;
			jo.put("n", dim == null ? String.valueOf(getShowValue()) : dim.toString(getShowValue()));
		}
		JSONArray values = new JSONArray();
		// "s" holds one entry per key, "" when missing, and is written on every node.
		for (int i = 0; keys != null && i < keys.length; i++) {
			Number v = getSumaryValue(keys[i]);
			values.put(v == null ? "" : v);
		}
		jo.put("s", values);
		if (!isEmptyChilds()) {
			JSONArray ja = new JSONArray();
			for (Node c : getChilds()) {
				ja.put(c.createJSON(dims, keys, level + 1));
			}
			jo.put("c", ja);
		}
		return jo;
	}

	/**
	 * 每一层的节点从左到右连成兄弟链
	 */
	protected static void linkLevels(Node root) {
		List<Node> level = new ArrayList<Node>();
		level.add(root);
		// The root is alone on its level.
		root.setSibling(null);
		while (!level.isEmpty()) {
			List<Node> next = new ArrayList<Node>();
			Node pre = null;
			for (Node n : level) {
				for (Node c : n.getChilds()) {
					if (pre != null) {
						pre.setSibling(c);
					}
					pre = c;
					next.add(c);
				}
			}
			// The last node of each level ends that level's chain.
			if (pre != null) {
				pre.setSibling(null);
			}
			level = next;
		}
	}
}
