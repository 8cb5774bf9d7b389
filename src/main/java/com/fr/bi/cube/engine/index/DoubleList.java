/*
 * Growable list of primitive doubles backed by an array whose capacity may exceed size, with the
 * same growth and copy rules as ByteList, plus a static sorted union of two arrays. Value tests
 * use ==. In indexOf, removeEqual and equals, NaN therefore never matches itself, and 0.0 matches
 * -0.0.
 */
package com.fr.bi.cube.engine.index;

import java.io.Serializable;
import java.util.Arrays;

public class DoubleList implements Cloneable, Serializable {

	private static final long serialVersionUID = 5003611366362745245L;
	private double[] data;
	private int size = 0;

	public DoubleList() {
		this(8);
	}

	public DoubleList(int size) {
		if (size < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + size);
		data = new double[size];
	}

	/**
	 * Only the upper bound is checked against size; negative indexes fail on the array access.
	 */
	public double get(int index) throws ArrayIndexOutOfBoundsException {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public void set(int index, double value)
			throws ArrayIndexOutOfBoundsException {
		if (index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		data[index] = value;
	}

	public void add(double value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void add(int index, double value) {
		if (index > size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		}
		ensureCapacity(size + 1);
		// Shifts the tail right by one; an index equal to size appends.
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;

	}

	/**
	 * 判断是否包含
	 * 
	 * @param value
	 * @return
	 */
	public boolean contain(double value) {
		if (indexOf(value) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 得到c在列表中的索引
	 * 
	 * @param c
	 * @return
	 */
	public int indexOf(double c) {
		for (int i = 0; i < size; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return size;
	}

	public double[] getArray() {
		// Returns the backing array itself, including unused capacity beyond size; writes through
		// it change the list.
		return this.data;
	}

	public void remove(final int index) {
		int numMoved = size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(data, index + 1, data, index, numMoved);
		}
		size--;

	}

	/**
	 * 去掉数组中的重复数据
	 */
	public void removeEqual() {
		// Keeps first occurrences in order; because NaN never equals itself, every NaN is kept.
		double[] values = this.toArray();
		this.clear();
		for (int i = 0; i < values.length; i++) {
			if (!this.contain(values[i])) {
				this.add(values[i]);
			}
		}
	}

	/**
	 * 升序排列
	 */
	public void sort() {
		// Trimming first keeps unused slots out of the sort.
		this.trimToSize();
		Arrays.sort(this.data);
	}

	public void clear() {
		data = null;
		data = new double[0];
		size = 0;
	}

	public void trimToSize() {
		data = this.toArray();
	}

	public double[] toArray() {
		double[] copy = new double[size];
		System.arraycopy(data, 0, copy, 0, size);
		return copy;
	}

	public boolean addAll(int index, DoubleList c) {
		if (index > size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		}

		double[] valueArray = c.toArray();
		int numNew = valueArray.length;
		ensureCapacity(size + numNew);
		int numMoved = size - index;
		if (numMoved > 0)
			System.arraycopy(data, index, data, index + numNew, numMoved);

		System.arraycopy(valueArray, 0, data, index, numNew);
		size += numNew;
		return numNew != 0;
	}

	public boolean addAll(DoubleList c) {
		double[] valueArray = c.toArray();
		int numNew = valueArray.length;
		ensureCapacity(size + numNew);
		System.arraycopy(valueArray, 0, data, size, numNew);
		size += numNew;
		return numNew != 0;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DoubleList)) {
			return false;
		}
		DoubleList object = (DoubleList) obj;
		if (size != object.size) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			if (this.data[i] != object.data[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// clear detaches the clone from the shared array before the values are copied in.
		DoubleList result = (DoubleList) super.clone();
		result.clear();
		for (int i = 0; i < this.size(); i++) {
			result.add(this.get(i));
		}
		return result;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("[");
		int size = size();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(',');
			}
			buffer.append(get(i));
		}
		buffer.append(']');
		return buffer.toString();
	}

	private void ensureCapacity(int iMinCapacity) {
		int oldCapacity = data.length;
		if (iMinCapacity > oldCapacity) {
			double[] oldData = data;
			// Growth is half plus one: capacity 8 becomes 13, and 0 after clear becomes 1; a
			// larger need is used directly.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			// 如果实际增加量比预期增加量小，增加实际需要值的量
			if (newCapacity < iMinCapacity) {
				newCapacity = iMinCapacity;
			}

			data = new double[newCapacity];
			System.arraycopy(oldData, 0, data, 0, size);
		}
	}

	public static DoubleList asList(double[] value) {
		if (value == null) {
			throw new NullPointerException();
		}
		DoubleList ls = new DoubleList();
		// Wraps the array without copying; its full length is live.
		ls.data = value;
		ls.size = ls.data.length;
		return ls;
	}

	/**
	 * 求两个数组的并集,由小到大显示,两个数组中相等的值只保留一个
	 * @param array1
	 * @param array2
	 * @return
	 */
	public static double[] unionArray(double[] array1, double[] array2) {
		// If one array is null, a clone of the other is returned unsorted with its duplicates
		// intact; two nulls give null.
		if (array1 == null) {
			if (array2 == null) {
				return array2;
			}
			return (double[]) array2.clone();
		}
		if (array2 == null) {
			return (double[]) array1.clone();
		}

		array1 = (double[]) array1.clone();
		array2 = (double[]) array2.clone();

		// Sorting copies allows a single merge pass and leaves the callers' arrays in their order.
		Arrays.sort(array1);
		Arrays.sort(array2);
		DoubleList list = new DoubleList();
		int i = 0, j = 0;
		// Duplicates within one array survive, so {1, 1} and {2} give {1, 1, 2}, while a value
		// present in both arrays is added once.
		while (i < array1.length || j < array2.length) {
			if (i == array1.length) {
				list.add(array2[j]);
				j++;
			} else if (j == array2.length) {
				list.add(array1[i]);
				i++;
			} else if (array1[i] < array2[j]) {
				list.add(array1[i]);
				i++;
			} else if (array1[i] > array2[j]) {
				list.add(array2[j]);
				j++;
			} else if (array1[i] == array2[j]) {
				list.add(array2[j]);
				i++;
				j++;
			} else if (Double.isNaN(array1[i])) {
				// Reached only when at least one side is NaN, since every comparison with NaN is
				// false. The other side's value is taken first, so NaNs stay at the end, and {NaN}
				// and {NaN} give [NaN, NaN].
				list.add(array2[j]);
				j++;
			} else {
				list.add(array1[i]);
				i++;
			}
		}
		return list.toArray();
	}
	
	public static void sort(DoubleList ls) {
		// Replaces the backing array with a sorted copy of the live values, so capacity becomes
		// size.
		double[] bytes = ls.toArray();
		Arrays.sort(bytes);
		ls.data = bytes;
	}

}
