/*
 * Holds the first-level groups of a result tree as pages of up to 20, shared between a producer
 * and any number of readers through this object's monitor. The producer appends pages with addNode
 * and closes paging with finishPageCalculate, and each call wakes the waiting threads. Readers
 * block in getNodeByPage or waitAllPages until the wanted page exists or paging has finished.
 * getNewNodeByPage builds a new RootNodeChild query root, pointing back to this node, and adds to
 * it the child nodes of the pages that cover the requested range.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 结果树的根：第一层分组由后台线程每20个一页地放进来，取页的线程等到该页出现或分页结束。
 */
public class DiskBaseRootNode extends Node implements NeedRelease {

	private static final int PAGE_SIZE = 20;

	private List<RootNodeChild> pages = new ArrayList<RootNodeChild>();
	/**
	 * Volatile so isFinishPageCalculated can read it without the lock; it is still written under
	 * the lock so the notifyAll reaches waiters.
	 */
	private volatile boolean finishPage = false;

	public DiskBaseRootNode(ColumnKey key, Object data) {
		super(key, data);
	}

	public void addNode(DiskBaseRootNodeChild page) {
		synchronized (this) {
			// The page's root is set before it becomes visible to readers; setRoot keeps an
			// existing root.
			page.setRoot(this);
			pages.add(page);
			this.notifyAll();
		}
	}

	public int getPageCount() {
		synchronized (this) {
			return pages.size();
		}
	}

	public boolean isFinishPageCalculated() {
		return finishPage;
	}

	public void finishPageCalculate() {
		synchronized (this) {
			finishPage = true;
			this.notifyAll();
		}
	}

	/**
	 * 第p页（从1开始），还没算出时等待；超出最后一页时给空页
	 */
	public RootNodeChild getNodeByPage(int p) {
		synchronized (this) {
			// The loop re-checks after every wake-up, so waiting continues until page p exists or
			// no more pages will come.
			while (pages.size() < p && !finishPage) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the unchecked exception leaves the
					// wait.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
			// p below 1, or beyond the final page count, falls through to an empty page.
			if (p >= 1 && p <= pages.size()) {
				return pages.get(p - 1);
			}
		}
		// The empty page still gets this node as root, so its summary lookups fall back to the
		// totals held here.
		DiskBaseRootNodeChild empty = new DiskBaseRootNodeChild(null, null);
		empty.setRoot(this);
		return empty;
	}

	/**
	 * 所有页里第i个第一层分组，还没有时为null
	 */
	@Override
	public Node getChild(int i) {
		if (i < 0) {
			return null;
		}
		synchronized (this) {
			// Example: i = 45 gives page index 2 and child 5 of that page; a page not yet added
			// gives null.
			int p = i / PAGE_SIZE;
			if (p < pages.size()) {
				return pages.get(p).getChild(i % PAGE_SIZE);
			}
		}
		return null;
	}

	public Comparator getComparator() {
		// Blocks until the first page exists or paging ends; an empty first page leads to the
		// fallback comparator.
		Node first = getNodeByPage(1).getFirstChild();
		if (first != null && first.getKey() != null) {
			return first.getKey().getComparator();
		}
		// Natural ordering with null first; non-null data must be Comparable for the cast to work.
		return new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				if (o1 == null || o2 == null) {
					return o1 == null ? (o2 == null ? 0 : -1) : 1;
				}
				return ((Comparable) o1).compareTo(o2);
			}
		};
	}

	public boolean isUsePeriodFilter(ColumnKey ck) {
		return getCKGVIgetter() != null && getCKGVIgetter().isUsePeriodFilter(ck);
	}

	/**
	 * 新的查询根，带第page页的分组；-1为所有页
	 */
	public Node getNewNodeByPage(int page) {
		if (page == -1) {
			RootNodeChild n = createQueryRoot();
			// waitAllPages blocks until paging has finished and then returns the page count, so
			// every page is included.
			for (int p = 1; p <= waitAllPages(); p++) {
				addPageChilds(n, getNodeByPage(p), 0, PAGE_SIZE);
			}
			return n;
		}
		return getNewNodeByPage(page, 0);
	}

	/**
	 * 从第(page-1)*20-shift个分组开始的20个分组
	 */
	public Node getNewNodeByPage(int page, int shift) {
		RootNodeChild n = createQueryRoot();
		// Example: page 3, shift 5 gives start 35, end 55; pages 2 and 3 are read, children 15 to
		// 19 of page 2 and 0 to 14 of page 3, 20 in all.
		int start = Math.max((page - 1) * PAGE_SIZE - shift, 0);
		int end = start + PAGE_SIZE;
		for (int p = start / PAGE_SIZE + 1; p <= (end - 1) / PAGE_SIZE + 1; p++) {
			int from = Math.max(start - (p - 1) * PAGE_SIZE, 0);
			int to = Math.min(end - (p - 1) * PAGE_SIZE, PAGE_SIZE);
			addPageChilds(n, getNodeByPage(p), from, to);
		}
		return n;
	}

	private RootNodeChild createQueryRoot() {
		// The query root keeps this node as root, so values it lacks are read from here.
		RootNodeChild n = new RootNodeChild(this, getData(), getIndex());
		n.setParent(this);
		return n;
	}

	private int waitAllPages() {
		synchronized (this) {
			while (!finishPage) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
			return pages.size();
		}
	}

	private static void addPageChilds(Node n, RootNodeChild page, int from, int to) {
		// The page is locked while read; the end index is capped by the page's length, so a short
		// last page yields fewer groups.
		synchronized (page) {
			for (int i = from, len = Math.min(to, page.getChildLength()); i < len; i++) {
				n.addChild(page.getChild(i));
			}
		}
	}

	@Override
	public void release() {
		synchronized (this) {
			pages.clear();
		}
	}
}
