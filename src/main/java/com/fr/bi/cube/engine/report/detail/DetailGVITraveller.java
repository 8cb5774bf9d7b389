/*
 * Tracks a position in nested sort groups as one counter per level, each kept below its limit, and
 * advances it with a carry chain. clone copies both arrays, so a saved position stays fixed while
 * the copy advances.
 */
package com.fr.bi.cube.engine.report.detail;

/**
 * 明细表按排序字段分组遍历时的位置：每个排序字段当前所在的分组，像里程表一样从最后一层进位。
 * 走完所有分组后getIndex为null。page、lineIndex记录这个位置是第几页从当前分组的第几行开始。
 */
public class DetailGVITraveller implements Cloneable {

	private int[] limit;
	private int[] index;
	private int page = 1;
	private int lineIndex = 0;

	public DetailGVITraveller(int[] limit) {
		// A null limit means no levels; any level with no groups nulls index, so the traversal
		// counts as finished before it starts.
		this.limit = limit == null ? new int[0] : limit;
		this.index = new int[this.limit.length];
		for (int i = 0; i < this.limit.length; i++) {
			if (this.limit[i] <= 0) {
				index = null;
				break;
			}
		}
	}

	public int[] getIndex() {
		return index;
	}

	public int[] getLimit() {
		return limit;
	}

	/**
	 * 最后一层进一
	 */
	public void plus() {
		plus(limit.length - 1);
	}

	/**
	 * 第level层进一，更深的层回到0，满了向前一层进位，第0层满了就走完了
	 */
	public void plus(int level) {
		if (index == null) {
			return;
		}
		// With no levels, plus() passes -1 and the traversal ends here.
		if (level < 0 || level >= index.length) {
			index = null;
			return;
		}
		for (int i = level + 1; i < index.length; i++) {
			index[i] = 0;
		}
		int k = level;
		index[k]++;
		// Example: limit {2,3} and index {0,2}: plus() raises level 1 to 3, which resets to 0 and
		// carries to {1,0}; from {1,2} the carry runs past level 0 and index becomes null.
		while (index[k] >= limit[k]) {
			index[k] = 0;
			k--;
			if (k < 0) {
				index = null;
				return;
			}
			index[k]++;
		}
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DetailGVITraveller cloned = (DetailGVITraveller) super.clone();
		cloned.limit = limit.clone();
		cloned.index = index == null ? null : index.clone();
		return cloned;
	}
}
