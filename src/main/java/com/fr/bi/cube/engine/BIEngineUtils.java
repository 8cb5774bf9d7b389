/*
 * Builds one row bitmap index per group from a per-row group number, where -1 means the row
 * belongs to no group. The public entry asks BIBaseUtils.judgeSize to choose between two paths.
 * One collects the row positions of each group in a map. The other packs the rows of every group
 * into 64-row words at once. Both return an array with groupSize entries, indexed by group number.
 */
package com.fr.bi.cube.engine;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.util.IndexedIntSource;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.SmallGroupValueIndex;
import com.fr.bi.cube.engine.utils.BIBaseUtils;

import java.util.Map;
import java.util.TreeMap;

public class BIEngineUtils {
    public  static GroupValueIndex[] createByValues(int length, int blockSize, long rowCount ){
        GroupValueIndex[] array = new GroupValueIndex[length];
        for(int i = 0, size = array.length; i < size; i++){
            array[i] = new SmallGroupValueIndex(rowCount);
        }
        return array;
    }

    /**
     * 根据简单索引创建GroupValueIndex数组
     */
    public static GroupValueIndex[] createGroupVauleIndexBySimpleIndex(int groupSize, IndexedIntSource simpleIndex, long rowCount) {
        // The choice uses the group count and the average rows per group, found by integer
        // division: 10 groups over 1005 rows gives 100.
        if (BIBaseUtils.judgeSize(groupSize, rowCount / groupSize)) {
            return createLargeGroupGroupValueIndexBySimpleIndex(groupSize, simpleIndex, rowCount);
        } else {
            return createSmallGroupGroupValueIndexBySimpleIndex(groupSize, simpleIndex, rowCount);
        }
    }

    private static GroupValueIndex[] createLargeGroupGroupValueIndexBySimpleIndex(int groupSize, IndexedIntSource simpleIndex, long rowCount) {
        Integer groupInteger;
        Map<Integer, IntList> groupIntegerIndexListMap = new TreeMap<Integer, IntList>();
        // Each value from simpleIndex must be -1 or in 0..groupSize-1. The TreeMap keeps groups in
        // numeric order, and each list holds its row numbers in ascending order because rows are
        // read in order.
        for (int i = 0; i < rowCount; i++) {
            Integer groupIndex = simpleIndex.get(i);
            if (groupIndex != -1){
                groupInteger = new Integer(groupIndex);
                IntList indexList;
                if(groupIntegerIndexListMap.containsKey(groupInteger)){
                    indexList = groupIntegerIndexListMap.get(groupInteger);
                } else {
                    indexList = new IntList(1);
                    groupIntegerIndexListMap.put(groupInteger, indexList);
                }
                indexList.add(i);
            }

        }
        LargeGroupValueIndex[] groupValueIndices = new LargeGroupValueIndex[groupSize];
        for(int i = 0; i < groupSize; i++){
            IntList indexList = groupIntegerIndexListMap.get(new Integer(i));
            // A group with no rows gets only a logged error, and its array slot stays null.
            if(null == indexList){
                FRContext.getLogger().error("error: file is reading by mutithread!! single case error");
            } else {
                groupValueIndices[i] = LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, indexList.toArray());
            }
        }
        return groupValueIndices;
    }

    private static GroupValueIndex[] createSmallGroupGroupValueIndexBySimpleIndex(int groupSize, IndexedIntSource simpleIndex, long rowCount) {
        // blockSize is the number of 64-bit words, rounded up: 130 rows gives rem 2 and blockSize
        // 3.
        int rem = (int)(rowCount % 64);
        int blockSize;
        blockSize = (int)(rowCount >> 6);
        if(rem != 0){
            blockSize ++;
        }
        GroupValueIndex[] groupValueIndices = createByValues(groupSize, blockSize, rowCount);
        long[] ref = new long[groupSize];
        for (int i = 0; i < rowCount; i++) {
            // Shifting every group's word on every row puts a block's first row in bit 63 and its
            // 64th row in bit 0, at a cost of groupSize shifts per row.
            for (int j = 0; j < groupSize; j++) {
                ref[j]<<= 1;
            }
            int groupIndex = simpleIndex.get(i);
            if(groupIndex != -1){
                ref[groupIndex] += 1;
            }
            // Once 64 rows are in, word i>>6 is stored for every group and the words restart at
            // zero.
            if (((i + 1) & 0x3F) == 0) {
                int k = (i >> 6);
                for (int j = 0; j < groupSize; j++) {
                    groupValueIndices[j].addValueByIndex(k, ref[j]);
                    ref[j] = 0;
                }
            }
        }
        // For 130 rows the last two rows sit in bits 1 and 0 of word 2, right-aligned. That leaves
        // 64 - rem = 62 high positions unused, and this count is passed to each index after
        // trimming.
        if(rem != 0){
            int k = (int)(rowCount >> 6);
            for (int j = 0; j < groupSize; j++) {
                groupValueIndices[j].addValueByIndex(k, ref[j]);
                ref[j] = 0;
            }
        }
        for(int i = 0; i < groupSize; i++){
            groupValueIndices[i].trim();
        }
        if(rem != 0){
            for(int i = 0; i < groupSize; i++){
                groupValueIndices[i].setLastPositionValue(64 - rem);
            }
        }
        return groupValueIndices;
    }
}
