/*
 * Builds the same row set over 130 rows in three index forms: small, large and ID-list. It checks
 * that AND, OR, NOT and hasSameValue give the same rows for every pairing of forms. It also checks
 * that the complement of an index, combined with the index, covers exactly 130 rows.
 */
package com.fr.bi.cube.engine.index;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * AND, OR and NOT give the same rows whichever forms the indexes take.
 */
public class GroupValueIndexTest {

    /**
     * 130 is not a multiple of 64 or of any smaller power of two, so the last word of bits is only
     * partly used.
     */
    private static final int ROWS = 130;

    private static List<Integer> rows(GroupValueIndex gvi) {
        final List<Integer> rows = new ArrayList<Integer>();
        gvi.Traversal(new TraversalAction() {
            @Override
            public void actionPerformed(int[] batch) {
                for (int row : batch) {
                    rows.add(row);
                }
            }
        });
        return rows;
    }

    private static GroupValueIndex[] forms(int... rows) {
        SmallGroupValueIndex small = new SmallGroupValueIndex(ROWS);
        // The small form starts empty and is filled by ORing in a large index of the same rows.
        small.ORINDEX(LargeGroupValueIndex.createLargeGroupValueIndex(ROWS, rows));
        return new GroupValueIndex[]{small, LargeGroupValueIndex.createLargeGroupValueIndex(ROWS, rows), new IDGroupValueIndex(rows, ROWS)};
    }

    @Test
    public void andOrNotAgreeAcrossForms() {
        List<Integer> notA = new ArrayList<Integer>();
        for (int i = 0; i < ROWS; i++) {
            if (i != 1 && i != 64 && i != 129) {
                notA.add(i);
            }
        }
        for (GroupValueIndex a : forms(1, 64, 129)) {
            for (GroupValueIndex b : forms(0, 64, 100, 129)) {
                assertEquals(Arrays.asList(64, 129), rows(a.AND(b)));
                assertEquals(Arrays.asList(0, 1, 64, 100, 129), rows(a.OR(b)));
                assertEquals(a.getClass() + " " + b.getClass(), true, a.AND(b).equals(b.AND(a)));
                // Pairs that share rows 64 and 129 give true. The disjoint set {2, 65} gives false
                // for every form.
                assertEquals(true, a.hasSameValue(b));
            }
            for (GroupValueIndex c : forms(2, 65)) {
                assertEquals(a.getClass() + " " + c.getClass(), false, a.hasSameValue(c));
            }
            assertEquals(notA, rows(a.NOT()));
            // The spare bits of the last word must not turn into rows when an index meets its
            // complement.
            assertEquals(ROWS, a.NOT().OR(a).get1PostionCount());
            assertEquals(ROWS, rows(a.OR(a.NOT())).size());
        }
    }
}
