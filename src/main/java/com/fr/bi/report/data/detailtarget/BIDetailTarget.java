/*
 * Sets the contract for every detail-table column, whether it reads a cube column or computes a
 * formula. Implementations report grouping and sorting and build the cube index getters and filter
 * indexes a detail query needs. They also produce per-row values and display text, and list the
 * dimension names a view must include.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.BINameTargetAndDimension;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public interface BIDetailTarget extends BINameTargetAndDimension{

    boolean useGroup();

    CubeIndexGetter createGroupValueMapGetter(BITableKey table);

    ColumnKey createSumaryKey();

    Object createDetailValue(ColumnKey columnKey, Integer p, Map<String, Object> g, Calculator calculator);

    void calculateUsedRelations(Set<ColumnFieldKey> set);

    int getSortType();

    /**
     * The implementations shown return null when no ordering applies.
     */
    Comparator createCompactor();

    BITableKey getTable();

    boolean isCalculateTarget();

    void createViewDimentions(ArrayList<String> dimsList, BIDetailTarget[] allDims);

    boolean isReady4Calculate(Map<String, Object> gv);

    Object createShowValue(Map<String, Object> row);

    void clearGroup();

    GroupValueIndex createFilterIndex(BITableKey baseKey);
}
