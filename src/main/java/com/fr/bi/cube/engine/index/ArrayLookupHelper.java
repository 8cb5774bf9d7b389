/*
 * For each value of an input array, finds the index of an equal element inside an index range
 * exposed through Lookup, using one shared binary search for all values. The public entry seeds a
 * sequence of every input position. The recursive method splits that sequence around the range's
 * midpoint, recurses on each side, and leaves -1 for values not found. The range must be ascending
 * under Lookup's compare for the results to be right.
 */
package com.fr.bi.cube.engine.index;

import java.util.Arrays;

/**
 * array to  lookup.
 * 一个元素 做lookup  [logn]
 * n个元素 做lookup  [n*logn]
 */
public class ArrayLookupHelper {

	/**
	 * 入口方法, 返回destArray每个元素在查找范围内的索引, 找不到为-1
	 * @param destArray
	 * @param sequenceAccessMachine
	 * @return
	 */
	public static <T> int[] lookup(T[] destArray, Lookup<T> sequenceAccessMachine) {
		int[] sequence = new int[destArray.length];//建一个和目标数组同等大小的index数组
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;//index数组填入按索引顺序递加的数构建一个自然序列
		}
		// Example: range values 10..70 at indexes 0..6 and input [40, 15, 70]. Midpoint 3 matches
		// 40. The value 15 narrows to index 0 and misses. The value 70 narrows to index 6. The
		// result is [3, -1, 6].
		return lookup(destArray, sequence, sequenceAccessMachine.minIndex(), sequenceAccessMachine.maxIndex(), sequenceAccessMachine);
	}

	//递归二分方法: 用[minIndex, maxIndex]的中间值比较, 小于和大于中间值的元素分成两个子序列分别递归, 返回每个位置的索引
	private static <T> int[] lookup(T[] destArray, int[] sequence, int minIndex, int maxIndex, Lookup<T> sequenceAccessMachine) {
		//边界条件 如果自然序列长度为0, 直接返回长度为0的数组.
		if (sequence.length == 0) {
			return new int[0];
		}
		//根据自然序列的长度 构建目标结果数组
		int[] stack = new int[sequence.length];
		//将目标数组每个值初始化为-1
		Arrays.fill(stack, -1);
		//范围为空, 全部找不到
		if (minIndex > maxIndex) {
			return stack;
		}

		int mid = (minIndex + maxIndex) >> 1;
		T midValue = sequenceAccessMachine.lookupByIndex(mid);

		IntList greaterSequence = new IntList(sequence.length);
		IntList greaterPossition = new IntList();
		IntList lessSequence = new IntList(sequence.length);
		IntList lessPossition = new IntList();
		//构建大于序列和小于序列, 分别记录元素在目标数组中的索引及其在当前序列中的位置
		for (int i = 0; i < sequence.length; i++) {
			// 该值与中间值midValue相比较
			int rv = sequenceAccessMachine.compare(destArray[sequence[i]], midValue);
			//如果大于中间值, 该值索引加入到大于序列
			if (rv > 0) {
				// When the range holds a single index, an unequal value cannot be found, so it is
				// not queued and stays -1.
				if (minIndex != maxIndex) {
					//该值在目标数组中的索引
					greaterSequence.add(sequence[i]);
					//该值在当前序列中的位置
					greaterPossition.add(i);
				}
			} else if (rv < 0) {
				//如果小于中间值, 该值索引加入到小于序列
				if (minIndex != maxIndex) {
					lessSequence.add(sequence[i]);
					lessPossition.add(i);
				}
				//如果相等, 该位置的结果为中间索引mid
			} else {
				stack[i] = mid;
			}
		}

		int[] lessSequenceArray = lessSequence.toArray();
		if (lessSequenceArray.length > 0) {
			//在[minIndex, mid - 1]范围内递归查找lessSequenceArray
			int[] lessSequencePosition = lookup(destArray, lessSequenceArray, minIndex, mid - 1, sequenceAccessMachine);
			// Result i of the recursion belongs to the i-th queued value; the recorded positions
			// map it back to its slot at this level.
			for (int i = 0; i < lessSequencePosition.length; i++) {
				//(?<mid)
				stack[lessPossition.get(i)] = lessSequencePosition[i];
			}
		}
		int[] greaterSquenceArray = greaterSequence.toArray();
		if (greaterSquenceArray.length > 0) {
			//在[mid + 1, maxIndex]范围内递归查找greaterSquenceArray
			int[] greaterSequenceArrayPossition = lookup(destArray, greaterSquenceArray, mid + 1, maxIndex, sequenceAccessMachine);
			for (int i = 0; i < greaterSequenceArrayPossition.length; i++) {
				//(?>mid)
				stack[greaterPossition.get(i)] = greaterSequenceArrayPossition[i];
			}
		}

		return stack;
	}


	//范围获取接口, 用来实现范围查获取.
	public interface Lookup<T> {
		int minIndex();
		int maxIndex();
		T lookupByIndex(int i);
		int compare(T value1, T value2);
	}
}
