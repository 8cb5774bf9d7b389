/*
 * Growable list of primitive bytes backed by an array whose capacity may exceed size; only the
 * first size slots are live. Every add path calls ensureCapacity before writing. toArray,
 * trimToSize, clear, clone and the static sort each give the list or the caller a fresh array
 * rather than sharing the old one.
 */
package com.fr.bi.cube.engine.index;

import java.io.Serializable;
import java.util.Arrays;

public class ByteList implements Cloneable, Serializable {

	private static final long serialVersionUID = -4418095160093972796L;
	private byte[] data;
	private int size = 0;

	public ByteList() {
		this(8);
	}

	public ByteList(int size) {
		if (size < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + size);
		data = new byte[size];
	}

	/**
	 * Only the upper bound is checked against size; a negative index fails on the array access
	 * itself.
	 */
	public byte get(int index) throws ArrayIndexOutOfBoundsException {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public void set(int index, byte value) throws ArrayIndexOutOfBoundsException {
		if (index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		data[index] = value;
	}

	public void add(byte value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void add(int index, byte value) {
		if (index > size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		}
		ensureCapacity(size + 1);
		// Shifts the tail one slot right to open the index; an index equal to size appends.
		System.arraycopy(data, index, data, index+1, size-index);
		data[index] = value;
		size++;

	}

	/**
	 * 判断是否包含
	 * 
	 * @param value
	 * @return
	 */
	public boolean contain(byte value) {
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
	public int indexOf(byte c) {
		for (int i = 0; i < size; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		return -1;
	}
	
	public int size(){
		return size;
	}
	
	
	/**
	 * Shifts the tail left and shrinks size; the old last slot keeps its value beyond size.
	 */
	public void remove(final int index) {
        int numMoved = size - index - 1;
        if (numMoved > 0)
            System.arraycopy(data, index+1, data, index,numMoved);
        size--;


    }
	
	/**
	 * 去掉数组中的重复数据
	 */
	public void removeEqual() {
		// Keeps the first occurrence of each value in its original order, with a linear contain
		// check per element, so cost grows with the square of the size.
		byte[] bytes = this.toArray();
		this.clear();
		for(int i=0; i<bytes.length; i++){
			if(!this.contain(bytes[i])){
				this.add(bytes[i]);
			}
		}
	}
	
	/**
	 * 升序排列
	 */
	public void sort(){
		// Trimming first makes capacity equal size, so unused slots are not sorted into the live
		// range.
		this.trimToSize();
		Arrays.sort(this.data);
	}
	
	
	public void clear(){
		data = null;
		// A zero-length array means the next add grows capacity to one.
		data = new byte[0];
		size = 0;
	}
	
	public void trimToSize() {
		data = this.toArray();
	}
	
	public byte[] toArray() {
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		return copy;
	}
	
	public boolean addAll(int index, ByteList c) {
		if (index > size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		}
		
		// Copying c before growing lets a list be inserted into itself.
		byte[] valueArray = c.toArray();
        int numNew = valueArray.length;
        ensureCapacity(size + numNew);
        int numMoved = size - index;
        if (numMoved > 0)
        	System.arraycopy(data, index, data, index + numNew,numMoved);

        System.arraycopy(valueArray, 0, data, index, numNew);
        size += numNew;
        return numNew != 0;
	}
	
	public boolean addAll(ByteList c) {
		byte[] valueArray = c.toArray();
		int numNew = valueArray.length;
		ensureCapacity(size + numNew);
		System.arraycopy(valueArray, 0, data, size, numNew);
		size += numNew;
		return numNew != 0;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ByteList)) {
			return false;
		}
		ByteList object = (ByteList) obj;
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
		// super.clone shares the data array; clear gives the clone its own array before the values
		// are copied in.
		ByteList result = (ByteList) super.clone();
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
			byte[] oldData = data;
			// Grows by half plus one, so 8 becomes 13 and 0 becomes 1. A larger need, such as
			// adding 20 values to a full list of capacity 8, uses the needed 28 directly.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			// 如果实际增加量比预期增加量小，增加实际需要值的量
			if (newCapacity < iMinCapacity) {
				newCapacity = iMinCapacity;
			}

			data = new byte[newCapacity];
			System.arraycopy(oldData, 0, data, 0, size);
		}
	}

	public static ByteList asList(byte[] value) {
		if (value == null) {
			throw new NullPointerException();
		}
		ByteList ls = new ByteList();
		// The given array is wrapped without copying, so later writes to it show in the list, and
		// its whole length counts as live.
		ls.data = value;
		ls.size = ls.data.length;
		return ls;
	}
	
	public static void sort(ByteList ls){
		// Replaces the backing array with a sorted copy of the live values, leaving capacity equal
		// to size.
		byte[] bytes = ls.toArray();
		Arrays.sort(bytes);
		ls.data = bytes;
	}
}
