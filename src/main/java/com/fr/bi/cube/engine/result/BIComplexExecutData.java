/*
 * Resolves each region's dimension names against the full dimension array and records the deepest
 * region, which sets how many header rows a complex table needs.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.report.data.dimension.BIDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 复杂表的分区：每个区域是一组维度（按名字从所有维度里找）。
 */
public class BIComplexExecutData {

	private BIDimension[][] dimensionArray;
	private int maxArrayLength;

	public BIComplexExecutData(ArrayList<ArrayList<String>> groups, BIDimension[] dims) {
		// A null group list yields zero regions and a max depth of 0.
		int len = groups == null ? 0 : groups.size();
		dimensionArray = new BIDimension[len][];
		for (int i = 0; i < len; i++) {
			List<BIDimension> list = new ArrayList<BIDimension>();
			for (String name : groups.get(i)) {
				BIDimension dim = CubeEngineUtils.findDimensionByName(name, dims);
				// Names with no matching dimension are dropped, so a region can be shorter than
				// its name list.
				if (dim != null) {
					list.add(dim);
				}
			}
			dimensionArray[i] = list.toArray(new BIDimension[list.size()]);
			maxArrayLength = Math.max(maxArrayLength, dimensionArray[i].length);
		}
	}

	public int getDimensionArrayLength() {
		return dimensionArray.length;
	}

	public BIDimension[] getDimensionArray(int region) {
		return dimensionArray[region];
	}

	/**
	 * 最深的区域的维度数
	 */
	public int getMaxArrayLength() {
		return maxArrayLength;
	}

	/**
	 * 长度为length的区域里，从beginRow开始的维度占的行数：最后一个维度占满到最深处
	 */
	public int getColumnRowSpan(int beginRow, int length) {
		// Example with max depth 3 and a region of 2: beginRow 0 spans 1 row and beginRow 1, the
		// last, spans 2; the floor of 1 covers a beginRow at or past the max.
		if (beginRow >= length - 1) {
			return Math.max(maxArrayLength - beginRow, 1);
		}
		return 1;
	}
}
