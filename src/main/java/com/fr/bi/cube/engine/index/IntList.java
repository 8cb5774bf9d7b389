/*
 * Keeps ints in a backing array that grows by half plus one when full, with size counting the used
 * prefix; cells past size are spare capacity that the accessors never return. Reads go through
 * get(int), which throws past size, or get(long), the IndexedIntSource read that answers -1
 * instead. Whole-list operations such as sort, removeEqual, clear and clone give the list a new
 * backing array, so an array handed to asList stops being shared after them.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.cube.engine.util.IndexedIntSource;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 适用于放到columnIndex里的Integer的List,增删改查
 *
 */
public class IntList implements Cloneable, Serializable, IndexedIntSource {
    private static final long serialVersionUID = 4317958271190632854L;
    /**
     * Only the first size cells hold values; the rest is spare room left by ensureCapacity growth.
     */
    volatile private int[] data;
    volatile private int size = 0;

    /**
     * Needs a non-empty list; with size 0 the read of data[-1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getLastValue() {

        return data[size - 1];
    }

    public void setLastValue(int value) {
        data[size - 1] = value;
    }

    /**
     * 构建指定空间大小的整数集合，当集合空间不足时会动态增加
     *
     * @param initialCapacity 初始容量
     */
    public IntList(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
        this.data = new int[initialCapacity];

    }


    /**
     * 构建一个空的整数集合
     */
    public IntList() {
        this(8);
    }


    public int get(int i) throws ArrayIndexOutOfBoundsException {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    /**
     * Positions at or past size give -1, which group builders read as "no group".
     */
    @Override
    public int get(long offset) {
        return offset < size ? data[(int) offset] : -1;
    }

    public void set(int i, int value) throws ArrayIndexOutOfBoundsException {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        data[i] = value;
    }

    /**
     * 在后面添加一个整数
     *
     * @param value 需要添加的整数
     */
    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /**
     * 在指定位置插入指定的整数，后面的数据往后挪
     *
     * @param value 需要添加的整数
     */
    public void add(int index, int value) {
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        // Capacity is ensured before the shift so arraycopy has room for the element pushed past
        // the old end; an index equal to size appends.
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }


    /**
     * 是否包含指定的数字
     *
     * @param smartNum 指定的数字
     */
    public boolean contain(int smartNum) {
        return indexOf(smartNum) >= 0;
    }

    public int indexOf(int smartNum) {
        for (int i = 0; i < size; i++) {
            if (data[i] == smartNum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 对象数量
     */
    public int size() {
        return size;
    }

    public void remove(int index) {
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(data, index + 1, data, index, numMoved);
        }
        size--;
    }


    /**
     * 移除重复项
     */
    public void removeEqual() {
        // Copies the values out, then re-adds each one not yet present, so the first occurrence
        // keeps its place: [3,1,3,2] becomes [3,1,2]. Each contain scan makes this quadratic in
        // size.
        int[] array = toArray();
        clear();

        for (int i = 0; i < array.length; i++) {
            if (!this.contain(array[i])) {
                this.add(array[i]);
            }
        }
    }

    /**
     * 排序  从小到大
     */
    public void sort() {
        // Trimming first makes data exactly size long, so Arrays.sort orders only the values and
        // not the spare zero cells past size.
        trimToSize();
        Arrays.sort(data);
    }

    /**
     * 清空
     */
    public void clear() {
        this.data = null;
        this.data = new int[0];

        size = 0;
    }

    /**
     * 精简内存
     */
    public void trimToSize() {
        this.data = toArray();
    }

    /**
     * 返回数组
     */
    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }


    /**
     * 把另一个集合从index位置开始插入到此集合中
     */
    public boolean addAll(int index, IntList iSeq) {
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        // Copying iSeq out first lets a list be inserted into itself, since the shift below would
        // otherwise move the values being copied.
        int[] a = iSeq.toArray();
        int numNew = a.length;
        ensureCapacity(size + numNew);

        int numMoved = size - index;
        if (numMoved > 0) {
            System.arraycopy(data, index, data, index + numNew, numMoved);
        }

        System.arraycopy(a, 0, data, index, numNew);
        size += numNew;
        return (numNew != 0);
    }


    public boolean addAll(IntList ints) {
        int[] a = ints.toArray();
        int numNew = a.length;
        ensureCapacity(size + numNew);

        System.arraycopy(a, 0, data, size, numNew);
        size += numNew;
        return (numNew != 0);
    }

    /**
     * 比较两个数组是否相等
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntList)) {
            return false;
        }

        IntList intlist = (IntList) obj;

        if (size != intlist.size) {
            return false;
        }
        // Only the first size cells are compared, so two lists with different spare capacity can
        // still be equal.
        for (int i = 0; i < size; i++) {
            if (data[i] != intlist.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        IntList list = (IntList) super.clone();
        // super.clone leaves the copy sharing data with this list; clear gives it its own empty
        // array before the values are added back, so later changes to either list don't reach the
        // other.
        list.clear();
        for (int i = 0; i < this.size(); i++) {
            list.add(this.get(i));
        }
        return list;
    }

    /**
     * 观测
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer("[");
        int n = size();

        for (int i = 0; i < n; i++) {
            if (i > 0) {
                buff.append(',');
            }

            buff.append(get(i));
        }

        buff.append(']');
        return buff.toString();
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = data.length;
        if (minCapacity > oldCapacity) {
            int oldData[] = data;
            // Grows to half again plus one, so 8 becomes 13 and 0 becomes 1; a larger request, as
            // from addAll, is taken as is.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }

            data = new int[newCapacity];
            System.arraycopy(oldData, 0, data, 0, size);
        }
    }

    /**
     * 基于给定数组构建一个List，直接使用该数组作为存储
     */
    public static IntList asList(int[] a) {
        if (a == null) {
            throw new NullPointerException();
        }
        IntList list = new IntList();
        // The given array becomes the storage itself, so set writes show in the caller's array
        // until growth, trimToSize or clear replaces it.
        list.data = a;
        list.size = list.data.length;
        return list;
    }
}
