/*
 * Run-length encoded bit index over rows. It is built by adding words in ascending order; any word
 * that is skipped becomes zero, and equal neighbouring words join into one run. trim closes the
 * run list with the word count. Binary operations walk both run lists at once, cutting at every
 * run boundary. Lookups binary-search the run starts. Bits past rowCount in the last word are
 * masked out of counts and traversal, so two indexes that differ only there still compare equal.
 */
package com.fr.bi.cube.engine.index;

/**
 * 压缩存储的索引: the words are kept as runs of equal words. Run j covers the words from
 * indexs[j] up to indexs[j + 1] and holds arrays[j] in each of them; indexs starts at 0 and ends
 * with the word count, so it holds one entry more than arrays.
 */
public class LargeGroupValueIndex extends AbstractGroupValueIndex {

    private static final long serialVersionUID = 5472013848830981232L;
    private static final int INT_SIZE = 128;
    private static final int AND = 0;
    private static final int OR = 1;
    private static final int XOR = 2;

    /**
     * These are the run start words. After trim the list ends with length.
     */
    IntList indexs;
    /**
     * Each entry is the word value repeated across its run.
     */
    LongList arrays;
    private long rowCount;
    /**
     * This is the word count, which is the upper bound of the last run.
     */
    private int length;
    /**
     * Words added so far while building.
     */
    private int filled;

    /**
     * Creates an empty index. Words must then be added in ascending order, followed by a call to
     * trim.
     */
    public LargeGroupValueIndex(int length, long rowCount) {
        this.length = length;
        this.rowCount = rowCount;
        this.indexs = new IntList();
        this.arrays = new LongList();
    }

    /**
     * Compresses the words into runs.
     */
    public LargeGroupValueIndex(long[] values, long rowCount) {
        this(values.length, rowCount);
        for (int i = 0; i < values.length; i++) {
            addValueByIndex(i, values[i]);
        }
        trim();
    }

    private static int wordCount(long rowCount) {
        // Word count rounded up. For example, a rowCount of 64 gives 1 and a rowCount of 65 gives
        // 2.
        return (int) ((rowCount + 63) >> 6);
    }

    /**
     * Index of the given rows, which must be ascending.
     */
    public static LargeGroupValueIndex createLargeGroupValueIndex(long rowCount, int[] rows) {
        LargeGroupValueIndex index = new LargeGroupValueIndex(wordCount(rowCount), rowCount);
        int word = -1;
        long value = 0;
        for (int row : rows) {
            // Bits are collected into one word until a row falls into a later word, and then the
            // finished word is added.
            if (row >> 6 != word) {
                if (word >= 0) {
                    index.addValueByIndex(word, value);
                }
                word = row >> 6;
                value = 0;
            }
            // Row r within its word sets bit 63 minus r mod 64. For example, row 65 sets the
            // second-highest bit of word 1.
            value |= Long.MIN_VALUE >>> (row & 63);
        }
        if (word >= 0) {
            index.addValueByIndex(word, value);
        }
        index.trim();
        return index;
    }

    public static GroupValueIndex createAllEmptyIndex(long rowCount) {
        LargeGroupValueIndex index = new LargeGroupValueIndex(wordCount(rowCount), rowCount);
        index.trim();
        return index;
    }

    public static GroupValueIndex createAllShowIndex(long rowCount) {
        LargeGroupValueIndex index = new LargeGroupValueIndex(wordCount(rowCount), rowCount);
        if (index.length > 0) {
            // One run of all ones covers every word. Bits past rowCount are set too, but they are
            // never read as rows.
            index.appendRun(0, -1L);
            // filled is set to the full length so that trim does not append a zero run.
            index.filled = index.length;
        }
        index.trim();
        return index;
    }

    public static boolean isAllShowLarge(LargeGroupValueIndex index) {
        // True when every run value is all ones. An index with no runs also passes. No masking is
        // done, so clear bits past rowCount make this false.
        for (int i = 0; i < index.arrays.size(); i++) {
            if (index.arrays.get(i) != -1L) {
                return false;
            }
        }
        return true;
    }

    /**
     * OR of all of them; null for none.
     */
    public static GroupValueIndex ORLargeGroupValueIndexs(LargeGroupValueIndex[] indexes) {
        if (indexes.length == 0) {
            return null;
        }
        // When there is a single index, that same object is returned rather than a copy.
        LargeGroupValueIndex result = indexes[0];
        for (int i = 1; i < indexes.length; i++) {
            result = merge(result, indexes[i], OR);
        }
        return result;
    }

    /**
     * Starts a run at word start unless the last run already holds the value.
     */
    private void appendRun(int start, long value) {
        // Coalesces runs. Appending a value equal to the last run extends that run instead of
        // adding a new entry.
        if (arrays.size() == 0 || arrays.getLastValue() != value) {
            indexs.add(start);
            arrays.add(value);
        }
        // filled always moves to just past start, so values must be appended in ascending word
        // order.
        filled = start + 1;
    }

    @Override
    public void addValueByIndex(int index, long value) {
        if (index > filled) {
            // Words that were skipped hold no rows.
            appendRun(filled, 0L);
        }
        appendRun(index, value);
    }

    /**
     * Closes the last run at the word count.
     */
    @Override
    public void trim() {
        // An index that is already closed has one more start than values. This return makes
        // repeated trim calls harmless.
        if (indexs.size() > arrays.size()) {
            return;
        }
        if (filled < length) {
            // Any words after the last one added become a zero run before the run list is closed.
            appendRun(filled, 0L);
        }
        indexs.add(length);
        filled = length;
        indexs.trimToSize();
        arrays.trimToSize();
    }

    @Override
    public void setLastPositionValue(int shift) {
        int last = arrays.size() - 1;
        if (last < 0) {
            return;
        }
        // Only the last run's value is shifted.
        long value = arrays.get(last) << shift;
        // Inserting at last + 1 puts the new start before the closing length. For example, starts
        // [0,5] with length 5 become [0,4,5], with the shifted value as a second run.
        if (indexs.get(last) < length - 1) {
            // The last run spans more than the last word, so that word gets a run of its own.
            indexs.add(last + 1, length - 1);
            arrays.add(value);
        } else {
            arrays.set(last, value);
        }
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public boolean isAllEmpty() {
        return get1PostionCount() == 0;
    }

    @Override
    public long get1PostionCount() {
        // rest is the number of rows in the last word. Zero means the last word is full.
        int rest = (int) (rowCount & 63);
        long count = 0;
        for (int j = 0; j < arrays.size(); j++) {
            long value = arrays.get(j);
            // A run's contribution is its bit count multiplied by the number of words it spans.
            int words = indexs.get(j + 1) - indexs.get(j);
            if (rest != 0 && indexs.get(j + 1) == length) {
                // Only the top rest bits of the last word are rows.
                count += Long.bitCount(value & (-1L << (64 - rest)));
                words--;
            }
            count += (long) Long.bitCount(value) * words;
        }
        return count;
    }

    private long wordAt(int word) {
        int low = 0;
        int high = arrays.size() - 1;
        // Binary search for the last run whose start is at or below the word. The upper midpoint
        // keeps low moving forward. For example, with starts [0,3,7,10], word 5 ends at run 1.
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (indexs.get(mid) <= word) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return arrays.get(low);
    }

    @Override
    public boolean isOneAt(int row) {
        // Shifting the row's bit up to the sign position makes the word negative exactly when that
        // bit is set. For example, row 66 shifts word 1 left by 2.
        return (wordAt(row >> 6) << (row & 63)) < 0;
    }

    @Override
    public void BrokenableTraversal(BrokenTraversalAction action) {
        for (int j = 0; j < arrays.size(); j++) {
            long value = arrays.get(j);
            // Zero runs are skipped whole, so the traversal cost follows the number of set bits.
            if (value == 0) {
                continue;
            }
            for (int word = indexs.get(j), end = indexs.get(j + 1); word < end; word++) {
                long bits = value;
                while (bits != 0) {
                    // The count of leading zeros is the position of the highest set bit still
                    // remaining, so rows within a word come out in ascending order.
                    int bit = Long.numberOfLeadingZeros(bits);
                    long row = ((long) word << 6) + bit;
                    // Later bits only lie further past the end, so the first row at or beyond
                    // rowCount ends the whole traversal.
                    if (row >= rowCount || action.actionPerformed((int) row)) {
                        return;
                    }
                    // Clears the bit just handed out, so the next leading-zero count finds the
                    // next row.
                    bits &= ~(Long.MIN_VALUE >>> bit);
                }
            }
        }
    }

    @Override
    public void Traversal(final SingleRowTraversalAction action) {
        BrokenableTraversal(new BrokenTraversalAction() {
            @Override
            public boolean actionPerformed(int row) {
                action.actionPerformed(row);
                return false;
            }
        });
    }

    @Override
    public void Traversal(final TraversalAction action) {
        // The one-element array lets the anonymous action replace the batch list after each full
        // batch.
        final IntList[] list = {new IntList(INT_SIZE)};
        BrokenableTraversal(new BrokenTraversalAction() {
            @Override
            public boolean actionPerformed(int row) {
                list[0].add(row);
                if (list[0].size() >= INT_SIZE) {
                    action.actionPerformed(list[0].toArray());
                    list[0] = new IntList(INT_SIZE);
                }
                return false;
            }
        });
        // The final call is made every time, carrying the remaining rows, which may be none.
        action.actionPerformed(list[0].toArray());
    }

    /**
     * Combines two indexes of the same word count run by run.
     */
    private static LargeGroupValueIndex merge(LargeGroupValueIndex a, LargeGroupValueIndex b, int op) {
        LargeGroupValueIndex result = new LargeGroupValueIndex(a.length, a.rowCount);
        int i = 0;
        int j = 0;
        int word = 0;
        // word is the start of the output segment that is being produced. Each step covers the
        // words up to the nearer of the two run ends. For example, a = [0,4)=x with b =
        // [0,2)=y,[2,4)=z gives x&y and then x&z.
        while (word < a.length) {
            long va = a.arrays.get(i);
            // Once b's runs are used up, its remaining words count as zero up to a's length.
            long vb = j < b.arrays.size() ? b.arrays.get(j) : 0L;
            int endA = a.indexs.get(i + 1);
            int endB = j < b.arrays.size() ? b.indexs.get(j + 1) : a.length;
            long value = op == AND ? va & vb : (op == OR ? va | vb : va ^ vb);
            result.appendRun(word, value);
            word = Math.min(endA, endB);
            if (endA == word) {
                i++;
            }
            if (endB == word) {
                j++;
            }
        }
        // appendRun leaves filled just past the last segment start, so it is set to the full
        // length here. Without this, trim would append a spurious zero run.
        result.filled = a.length;
        result.trim();
        return result;
    }

    private static LargeGroupValueIndex toLarge(GroupValueIndex index) {
        if (index instanceof LargeGroupValueIndex) {
            return (LargeGroupValueIndex) index;
        } else if (index instanceof IDGroupValueIndex) {
            return ((IDGroupValueIndex) index).createLargeGroupValueIndex();
        }
        SmallGroupValueIndex small = (SmallGroupValueIndex) index;
        return new LargeGroupValueIndex(small.array, small.getRowCount());
    }

    @Override
    public GroupValueIndex AND(GroupValueIndex index) {
        if (index == null) {
            return this;
        }
        if (index instanceof SmallGroupValueIndex || index instanceof IDGroupValueIndex) {
            // Both compute the AND with a large index themselves.
            return index.AND(this);
        }
        return merge(this, (LargeGroupValueIndex) index, AND);
    }

    /**
     * Always gives a large index.
     */
    @Override
    public GroupValueIndex OR(GroupValueIndex index) {
        if (index == null) {
            return this;
        }
        if (index instanceof SmallGroupValueIndex) {
            // The small index builds a large one from both.
            return index.OR(this);
        }
        // Large and ID indexes are both merged as word indexes, so the result here is always a
        // large index.
        return merge(this, toLarge(index), OR);
    }

    @Override
    public GroupValueIndex NOT() {
        // Copies the run starts and complements each value, so the runs stay the same shape. Bits
        // past rowCount flip as well, but they are masked whenever counting.
        LargeGroupValueIndex index = new LargeGroupValueIndex(length, rowCount);
        for (int j = 0; j < arrays.size(); j++) {
            index.indexs.add(indexs.get(j));
            index.arrays.add(~arrays.get(j));
        }
        index.indexs.add(length);
        index.filled = length;
        return index;
    }

    @Override
    public boolean hasSameValue(GroupValueIndex index) {
        return !AND(index).isAllEmpty();
    }

    /**
     * Equal to any kind of index over the same rows that holds the same rows.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GroupValueIndex)) {
            return false;
        }
        GroupValueIndex index = (GroupValueIndex) obj;
        if (index.getRowCount() != rowCount || index.size() != length) {
            return false;
        }
        // The XOR is empty exactly when no row differs. Because emptiness is tested through the
        // masked row count, differing bits past rowCount are ignored.
        return merge(this, toLarge(index), XOR).isAllEmpty();
    }

    @Override
    public int hashCode() {
        // The hash uses rowCount alone, which equal indexes share whatever kind they are.
        return (int) rowCount;
    }
}
