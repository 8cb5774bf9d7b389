/*
 * Keeps row membership as a bitmap in a long[]. Row r lives in word r>>6, at bit r&63 counted from
 * the most significant bit, so shifting that word left by r&63 makes it negative exactly when the
 * row is set. rowCount limits the valid rows, and traversals and counts skip the padding bits past
 * it in the last word. AND, OR and hasSameValue work word by word against another bitmap of this
 * kind, or walk a LargeGroupValueIndex's runs in step, where run j covers words indexs[j] up to
 * indexs[j+1] with value arrays[j]. IDGroupValueIndex operands are either handed back to that
 * class or converted to the large form. onecount caches the number of set bits and is reset after
 * the in-place ANDINDEX and ORINDEX.
 */
package com.fr.bi.cube.engine.index;

import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;

/**
 * 这个文件就用了一个long[]按位的方式存数据
 *
 */
public class SmallGroupValueIndex extends AbstractGroupValueIndex {

    private static final long serialVersionUID = -7735494022451553810L;
    /**
     * One word per 64 rows, with the earliest row in the most significant bit.
     */
    protected long[] array;
    private long rowCount;
    /**
     * Batch size used when rows are delivered to a TraversalAction.
     */
    private static final int INT_SIZE = 128;
    /**
     * Cached number of set bits; -1 means it has not been computed yet.
     */
    private long onecount = -1;


    @Override
    public long getRowCount() {
        return rowCount;
    }


    /**
     * The caller picks the word count, which must be enough to cover rowCount rows.
     */
    public SmallGroupValueIndex(int arrayLength, long rowCount) {
        this.array = new long[arrayLength];
        this.rowCount = rowCount;
        onecount = -1;
    }

    public SmallGroupValueIndex(long rowCount) {
        // Word count is rowCount/64 rounded up, for example 130 rows give 2 full words plus a
        // remainder of 2, so 3 words.
        int last = (int) (rowCount % 64);
        int len = (int) (rowCount >> 6);
        if (last != 0) {
            len++;
        }
        this.array = new long[len];
        this.rowCount = rowCount;
        onecount = -1;
    }

    @Override
    public GroupValueIndex AND(GroupValueIndex xor) {
        // When this bitmap is empty it is returned itself, since the result would be empty anyway.
        if (isAllEmpty()) {
            return this;
        }
        if (xor instanceof SmallGroupValueIndex) {
            if (xor.isAllEmpty()) {
                return xor;
            }
            // The loop indexes valueA with this bitmap's length, so both operands must have the
            // same word count.
            long[] valueA = ((SmallGroupValueIndex) xor).array;
            int len = this.array.length;
            SmallGroupValueIndex index = new SmallGroupValueIndex(len, rowCount);
            long[] valueB = index.array;
            int allEmptyCount = 0;
            for (int i = 0; i < len; i++) {
                valueB[i] = this.array[i] & valueA[i];
                if (valueB[i] == 0) {
                    allEmptyCount++;
                }
            }
            // When every result word is zero, a dedicated empty index is returned instead of the
            // bitmap.
            if (allEmptyCount == len) {
                return LargeGroupValueIndex.createAllEmptyIndex(rowCount);
            }
            // When most words are zero the result switches to the run-based large form, for
            // example 7 zero words out of 10 gives 0.7, which is above 0.625.
            if (((float) allEmptyCount) / len > 0.625) {
                return new LargeGroupValueIndex(valueB, rowCount);
            }
            return index;
        } else if (xor instanceof LargeGroupValueIndex) {
            LargeGroupValueIndex v = (LargeGroupValueIndex) xor;
            // An all-show large operand leaves this bitmap unchanged, so this is returned.
            if (LargeGroupValueIndex.isAllShowLarge(v)) {
                return this;
            }
            if (v.isAllEmpty()) {
                return v;
            }
            int len = this.array.length;
            IntList indexs = v.indexs;
            LongList vArr = v.arrays;
            LargeGroupValueIndex xorIndex = new LargeGroupValueIndex(len, rowCount);
            boolean isEmpty = false;
            long value = 0;
            int base = 0;
            // base is the run of v that covers word i; it moves to the next run once word i
            // reaches that run's end boundary.
            for (int i = 0; i < len; i++) {
                if (indexs.get(base + 1) <= i) {
                    base++;
                }
                value = vArr.get(base) & array[i];
                xorIndex.addValueByIndex(i, value);
                if (isEmpty || value != 0) {
                    isEmpty = true;
                }
            }
            xorIndex.trim();
            return xorIndex;
        } else if (xor instanceof IDGroupValueIndex) {
            return xor.AND(this);
        }
        return this;
    }

    @Override
    public boolean isAllEmpty() {
        // Relies on the cached count from get1PostionCount.
        long oneCount = get1PostionCount();
        return oneCount <= 0;
    }

    @Override
    public void setLastPositionValue(int right) {
        // Shifts the final word left by right bit positions, toward the most significant end.
        this.array[this.array.length - 1] <<= right;
    }

    @Override
    public void addValueByIndex(int index, long value) {
        // Replaces the whole word at index rather than OR-ing into it.
        this.array[index] = value;
    }

    @Override
    public void trim() {

    }


    @Override
    public int size() {
        // Returns the number of 64-bit words, not the number of rows.
        return array.length;
    }

    @Override
    public void Traversal(TraversalAction ta) {
        IntList tmpList = new IntList(INT_SIZE);
        long tmpArr;
        int len = size();
        for (int i = 0; i < len; i++) {
            if (array[i] == 0) {
                continue;
            }
            // base is the row number of the word's most significant bit, i*64.
            int base = (i << 6);
            tmpArr = array[i];
            int j = 0;
            do {
                // Shifting left by j moves the j-th bit from the top into the sign position, so v
                // < 0 means row base+j is set; a word with only its top bit set yields row base.
                long v = tmpArr << j;
                if (v < 0) {
                    int rowI = base + j;
                    // Padding bits at or past rowCount in the last word are not reported.
                    if (rowI < rowCount) {
                        tmpList.add(rowI);
                    }
                    if (tmpList.size() >= INT_SIZE) {
                        ta.actionPerformed(tmpList.toArray());
                        tmpList = new IntList(INT_SIZE);
                    }
                }
            } while (++j < 64);
        }
        // A final call is always made to flush the last partial batch, even when it holds no rows.
        ta.actionPerformed(tmpList.toArray());
    }


    @Override
    public void Traversal(SingleRowTraversalAction ta) {
        long tmpArr;
        int len = size();
        for (int i = 0; i < len; i++) {
            if (array[i] == 0) {
                continue;
            }
            int base = (i << 6);
            tmpArr = array[i];
            int j = 0;
            do {
                long v = tmpArr << j;
                if (v < 0) {
                    int rowI = base + j;
                    if (rowI < rowCount) {
                        ta.actionPerformed(rowI);
                    }
                }
            } while (++j < 64);
        }
    }


    @Override
    public boolean isOneAt(int location) {
        // location>>6 picks the word and location&63 is the bit offset from the top; for example
        // 70 gives word 1, shift 6. rowCount is not checked here.
        long val = array[location >> 6] << (location & 0b00111111);
        return val < 0;
    }

    /**
     * ANDs the operand into this bitmap in place; operand words of -1 are skipped because AND with
     * all ones changes nothing.
     */
    public void ANDINDEX(GroupValueIndex small) {
        if (small instanceof SmallGroupValueIndex) {
            long[] smallArr = ((SmallGroupValueIndex) small).array;
            int len = array.length;
            for (int i = 0; i < len; i++) {
                if (smallArr[i] == -1) {
                    continue;
                }
                array[i] &= smallArr[i];
            }
        } else if (small instanceof LargeGroupValueIndex) {
            LargeGroupValueIndex index = (LargeGroupValueIndex) small;
            int indexsLen = index.arrays.size();
            long smallValue = 0;
            for (int j = 0; j < indexsLen; j++) {
                smallValue = index.arrays.get(j);
                if (smallValue == -1) {
                    continue;
                }
                IntList childIndex = index.indexs;
                // Run j spans words from startIndex up to, but not including, endIndex, and every
                // word in that span is ANDed with the same value.
                int startIndex = childIndex.get(j);
                int endIndex = childIndex.get(j + 1);
                for (int q = startIndex; q < endIndex; q++) {
                    array[q] &= smallValue;
                }
            }
        } else if (small instanceof IDGroupValueIndex) {
            LargeGroupValueIndex index = ((IDGroupValueIndex) small).createLargeGroupValueIndex();
            ANDINDEX(index);
        }
        // The contents changed, so the cached bit count must be recomputed.
        onecount = -1;
    }


    /**
     * ORs the operand into this bitmap in place; zero words are skipped because OR with zero
     * changes nothing.
     */
    public void ORINDEX(GroupValueIndex small) {
        if (small instanceof SmallGroupValueIndex) {
            long[] smallArr = ((SmallGroupValueIndex) small).array;
            int len = array.length;
            for (int i = 0; i < len; i++) {
                if (smallArr[i] == 0) {
                    continue;
                }
                array[i] |= smallArr[i];
            }
        } else if (small instanceof LargeGroupValueIndex) {
            LargeGroupValueIndex index = (LargeGroupValueIndex) small;
            int indexsLen = index.arrays.size();
            long smallValue = 0;
            for (int j = 0; j < indexsLen; j++) {
                smallValue = index.arrays.get(j);
                if (smallValue == 0) {
                    continue;
                }
                IntList childIndex = index.indexs;
                int startIndex = childIndex.get(j);
                int endIndex = childIndex.get(j + 1);
                for (int q = startIndex; q < endIndex; q++) {
                    array[q] |= smallValue;
                }
            }
        } else if (small instanceof IDGroupValueIndex) {
            LargeGroupValueIndex index = ((IDGroupValueIndex) small).createLargeGroupValueIndex();
            ORINDEX(index);
        }
        onecount = -1;
    }


    @Override
    public GroupValueIndex OR(GroupValueIndex low) {
        if (low instanceof SmallGroupValueIndex) {
            long[] valueB = ((SmallGroupValueIndex) low).array;
            int len = this.array.length;
            SmallGroupValueIndex index = new SmallGroupValueIndex(len, rowCount);
            long[] valueA = index.array;
            int allOneCount = 0;
            for (int i = 0; i < len; i++) {
                valueA[i] = this.array[i] | valueB[i];
                if (valueA[i] == -1) {
                    allOneCount++;
                }
            }
            // When every word is all ones, padding bits included, an all-show index is returned in
            // place of the bitmap.
            if (allOneCount == len) {
                return LargeGroupValueIndex.createAllShowIndex(rowCount);
            }
            return index;
        } else if (low instanceof LargeGroupValueIndex) {
            LargeGroupValueIndex v = (LargeGroupValueIndex) low;
            int len = this.array.length;
            IntList indexs = v.indexs;
            LongList vArr = v.arrays;
            // With a large operand the result is always the large form, built word by word and
            // then trimmed.
            LargeGroupValueIndex large = new LargeGroupValueIndex(len, rowCount);
            long value = 0;
            int base = 0;
            for (int i = 0; i < len; i++) {
                if (indexs.get(base + 1) <= i) {
                    base++;
                }
                value = vArr.get(base) | array[i];
                large.addValueByIndex(i, value);
            }
            large.trim();
            return large;
        } else if (low instanceof IDGroupValueIndex) {
            return low.OR(this);
        }
        return this;
    }

    @Override
    public void BrokenableTraversal(BrokenTraversalAction ta) {
        long tmpArr;
        int len = size();
        for (int i = 0; i < len; i++) {
            if (array[i] == 0) {
                continue;
            }
            int base = (i << 6);
            tmpArr = array[i];
            int j = 0;
            do {
                long v = tmpArr << j;
                if (v < 0) {
                    int rowI = base + j;
                    if (rowI >= rowCount || ta.actionPerformed(rowI)) {
                        return;
                    }
                }
            } while (++j < 64);
        }
    }

    public void clear() {
        array = null;
    }

    @Override
    public GroupValueIndex NOT() {
        // Inverts every bit, including the padding past rowCount, which traversals and counts
        // ignore.
        SmallGroupValueIndex index = new SmallGroupValueIndex(size(), rowCount);
        long[] valueA = index.array;
        boolean allOneFlag = true;
        int length = size();
        for (int i = 0; i < length; i++) {
            valueA[i] = ~array[i];
            if (allOneFlag && valueA[i] != 0) {
                allOneFlag = false;
            }
        }
        return index;
    }

    /**
     * ORs several bitmaps of the same size into a new one. An empty input gives null, and a single
     * input is returned as the same object. Null entries count as all zero.
     */
    public static GroupValueIndex ORSmallGroupValueIndexs(SmallGroupValueIndex[] groupValueIndexs) {
        int indexLength = groupValueIndexs.length;
        if (indexLength == 0) {
            return null;
        } else if (indexLength == 1) {
            return groupValueIndexs[0];
        }
        SmallGroupValueIndex index = null;
        int indexCount = 0;
        // Moves past leading null entries; after the decrement below, indexCount points at the
        // first non-null input.
        while (index == null) {
            index = groupValueIndexs[indexCount++];
            if (indexCount == indexLength) {
                break;
            }
        }
        int len = index.size();
        // A fresh zeroed bitmap sized like the first non-null input collects the result, so none
        // of the inputs is modified.
        index = new SmallGroupValueIndex(len, index.getRowCount());
        int allOneCount = 0;
        indexCount--;
        for (int i = 0; i < len; i++) {
            for (int j = indexCount; j < indexLength; j++) {
                index.array[i] |= groupValueIndexs[j] == null ? 0 : groupValueIndexs[j].array[i];
                // Once a word is all ones, no further input can change it, so the remaining inputs
                // are skipped for that word.
                if (index.array[i] == -1) {
                    break;
                }
            }
            if (index.array[i] == -1) {
                allOneCount++;
            }
        }
        if (allOneCount == len) {
            return LargeGroupValueIndex.createAllShowIndex(index.getRowCount());
        }
        return index;
    }

    public static void main(String[] args) {
        // Word count for a bitmap of 268435456 rows.
        int total = 268435456 / 64;
        SmallGroupValueIndex index = new SmallGroupValueIndex(total, 268435456);
        for (int i = 0; i < index.array.length; i++) {
            // Fills each word with its own index shifted right by 8, giving a test pattern before
            // the count is timed.
            index.array[i] = ((long) i) >>> 8;
        }
        System.out.println(268435456);
        long s = System.currentTimeMillis();
        System.out.println(index.get1PostionCount());
        System.out.println(DateUtils.timeCostFrom(s));
    }


    @Override
    public long get1PostionCount() {
        // Zero is not kept as a cached result, so an empty bitmap is recounted on every call.
        if (onecount == -1 || onecount == 0) {
            // Number of valid bits in the last word, rowCount mod 64; zero means the last word is
            // full.
            int last = (int) (rowCount & 0b00111111);
            boolean hasLast = (last != 0);
            long one = 0;
            long tmpArr = 0;
            int len = array.length;
            for (int i = 0; i < len; i++) {
                if (array[i] == 0) {
                    continue;
                } else {
                    tmpArr = array[i];
                    if (tmpArr == -1) {
                        // A full word adds 64, or only its valid bits when it is the partial last
                        // word; for example with 130 rows a last word of -1 adds 2.
                        if (i == len - 1 && hasLast) {
                            one += (rowCount & 0b00111111);
                        } else {
                            one += 64;
                        }
                        continue;
                    }
                }
                if (i == len - 1 && hasLast) {
                    // Counts only the top m bits of the partial last word, since rows fill each
                    // word from its most significant bit.
                    for (int j = 0, m = (int) (rowCount & 0b00111111); j < m; j++) {
                        if (tmpArr < 0) {
                            one++;
                        }
                        tmpArr <<= 1;
                    }
                } else {
                    for (int j = 0; j < 64; j++) {
                        if (tmpArr < 0) {
                            one++;
                        }
                        tmpArr <<= 1;
                    }
                }
            }
            onecount = one;
        }
        return onecount;
    }

    @Override
    public boolean hasSameValue(GroupValueIndex groupValueIndex) {
        // An empty bitmap shares no row with anything.
        if (isAllEmpty()) {
            return false;
        }
        if (groupValueIndex instanceof SmallGroupValueIndex) {
            if (groupValueIndex.isAllEmpty()) {
                return false;
            }
            long[] valueA = ((SmallGroupValueIndex) groupValueIndex).array;
            int len = this.array.length;
            for (int i = 0; i < len; i++) {
                if ((this.array[i] & valueA[i]) != 0) {
                    return true;
                }
            }
            return false;
        } else if (groupValueIndex instanceof LargeGroupValueIndex) {
            LargeGroupValueIndex v = (LargeGroupValueIndex) groupValueIndex;
            if (LargeGroupValueIndex.isAllShowLarge(v)) {
                // With an all-show operand, any set row in this bitmap is a shared row.
                return !isAllEmpty();
            }
            if (v.isAllEmpty()) {
                return false;
            }
            int len = this.array.length;
            IntList indexs = v.indexs;
            LongList vArr = v.arrays;
            int base = 0;
            for (int i = 0; i < len; i++) {
                if (indexs.get(base + 1) <= i) {
                    base++;
                }
                if ((vArr.get(base) & array[i]) != 0) {
                    return true;
                }
            }
            return false;
        } else if (groupValueIndex instanceof IDGroupValueIndex) {
            return groupValueIndex.hasSameValue(this);
        }
        // For any other index type, the answer falls back to whether this bitmap is non-empty.
        return !isAllEmpty();

    }


    @Override
    public boolean equals(Object obj) {
        // The ID form is converted to the large form first, so it is compared as a
        // LargeGroupValueIndex.
        if (obj instanceof IDGroupValueIndex) {
            obj = ((IDGroupValueIndex) obj).createLargeGroupValueIndex();
        }
        if (obj instanceof LargeGroupValueIndex) {
            // The large-form comparison is handed to ComparatorUtils with the other index as its
            // first argument.
            return ComparatorUtils.equals(obj, this);
        } else if (obj instanceof SmallGroupValueIndex) {
            SmallGroupValueIndex index2 = ((SmallGroupValueIndex) obj);
            if (this.rowCount != index2.rowCount) {
                return false;
            }
            int len = array.length;
            for (int i = 0; i < len; i++) {
                // A non-zero XOR means some bit differs, and padding bits are included in the
                // comparison.
                if ((this.array[i] ^ index2.array[i]) != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash depends only on rowCount, which two small bitmaps must share before they can be
        // equal.
        return (int) rowCount;
    }

}
