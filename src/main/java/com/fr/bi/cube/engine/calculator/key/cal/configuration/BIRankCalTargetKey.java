/*
 * Computes a rank for each leaf's summary value within groups of a result tree and stores it under
 * this key's own target key. A group is found by going down start_group levels along first
 * children. Each node on that level, with its later siblings, becomes one task, for plain Node
 * trees and for the left side of CrossNode tables. All tasks go to
 * CubeEngineUtils.invokeAllCubeTasks. Each task counts how often each value occurs among the
 * leaves under its node, turns those counts into ranks and writes a rank onto every one of those
 * leaves.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration;

import com.fr.base.FRContext;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class BIRankCalTargetKey extends BIConfiguratedCalculatorTargetKey {
    private static final long serialVersionUID = 1025031441134463188L;

    /**
     * Picks the ranking order: 0 selects the ASC comparator and any other value selects DESC. It
     * also takes part in equals and hashCode.
     */
    private int type = 0;

    public BIRankCalTargetKey(String key, String text, Map properties, int start_group, int type) {
        super(key, text, properties, start_group);
        this.type = type;
    }

    @Override
    public int getSumaryType() {
        return 0;
    }

    @Override
    public void calCalculateTarget(Node node) {
        // Without a source key there is nothing to rank, so no value is written.
        if (getCalKey() == null) {
            return;
        }
        Node tArray = node;
        int num = 0;
        // Stops early at a leaf, so a tree shallower than start_group is grouped at the deepest
        // level reached. With start_group 0, the passed node and its siblings are the groups.
        while (num < start_group && tArray.getFirstChild() != null) {
            tArray = tArray.getFirstChild();
            num++;
        }
        List<Callable> tasks = new ArrayList<Callable>();
        // Each node on the chosen level becomes its own ranking group, so ranks never compare
        // values across groups.
        while (tArray != null) {
            tasks.add(new RankDealWith(tArray));
            tArray = tArray.getSibling();
        }
        try {
            CubeEngineUtils.invokeAllCubeTasks(tasks);
        } catch (InterruptedException e) {
            // An interruption is logged and the thread's interrupt status is restored.
            FRContext.getLogger().error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void calCalculateTarget(CrossNode node, TargetGettingKey calKey) {
        if (getCalKey() == null) {
            return;
        }
        CrossNode tArray = node;
        int num = 0;
        // Groups the same way as the Node version, but goes down left first children and across
        // bottom siblings.
        while (num < start_group && tArray.getLeftFirstChild() != null) {
            tArray = tArray.getLeftFirstChild();
            num++;
        }
        List<Callable> tasks = new ArrayList<Callable>();
        while (tArray != null) {
            tasks.add(new RankDealWithCrossNode(tArray));
            tArray = tArray.getBottomSibling();
        }
        try {
            CubeEngineUtils.invokeAllCubeTasks(tasks);
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }


    private class RankDealWithCrossNode implements Callable {

        private CrossNode rank_node;

        private RankDealWithCrossNode(CrossNode node) {
            this.rank_node = node;
        }

        @Override
        public Object call() throws Exception {
            Object key = getCalKey();
            // Reaches the first leaf and counts its depth n, which isNotEnd uses to tell when the
            // sibling walk has left this group.
            int n = 0;
            CrossNode tArray = rank_node;
            while (tArray.getLeftFirstChild() != null) {
                tArray = tArray.getLeftFirstChild();
                n++;
            }
            CrossNode firstLeaf = tArray;
            // Counts how often each value occurs. The comparator sets the visiting order, so the
            // first value visited below gets rank 1.
            TreeMap<Comparable, Integer> treeMap = new TreeMap<Comparable, Integer>(type == 0 ? BIBaseConstant.COMPARATOR.COMPARABLE.ASC : BIBaseConstant.COMPARATOR.COMPARABLE.DESC);
            while (isNotEnd(tArray, n)) {
                Comparable number = (Comparable)tArray.getSumaryValue(key);
                Integer thisNum = new Integer(1);
                Integer oladNum = treeMap.get(number);
                if (oladNum != null) {
                    thisNum = new Integer(oladNum.intValue() + 1);
                }
                treeMap.put(number, thisNum);
                tArray = tArray.getBottomSibling();
            }
            // ranks start at 1; equal values share a rank and the following rank skips past them
            int order = 1;
            Map<Object, Integer> result = new HashMap<Object, Integer>();
            // Example: values 5, 3, 5 under a comparator that puts 3 first give counts {3:1, 5:2},
            // so 3 gets rank 1 and 5 gets rank 2. With 5 first, 5 gets rank 1 and 3 gets rank 3.
            for (Map.Entry<Comparable, Integer> entry : treeMap.entrySet()) {
                result.put(entry.getKey(), new Integer(order));
                order += entry.getValue();
            }
            // A second pass goes over the same leaves from firstLeaf, looks up each value's rank
            // and stores it under createTargetKey().
            tArray = firstLeaf;
            while (isNotEnd(tArray, n)) {
                Number number = tArray.getSumaryValue(key);
                tArray.setSumaryValue(createTargetKey(), result.get(number));
                tArray = tArray.getBottomSibling();
            }
            return null;
        }

        /**
         * Climbs n left parents from the node and returns true only if that lands on rank_node,
         * which assumes every leaf of the group sits at the first leaf's depth. A null node ends
         * the walk.
         */
        private boolean isNotEnd(CrossNode node, int n) {
            if (node == null) {
                return false;
            }
            CrossNode tArray = node;
            for (int i = 0; i < n; i++) {
                tArray = tArray.getLeftParent();
            }
            return tArray == rank_node;
        }
    }

    /**
     * Ranks the same way as RankDealWithCrossNode, but over a plain Node tree using first child,
     * sibling and parent links.
     */
    private class RankDealWith implements Callable {

        private Node rank_node;

        private RankDealWith(Node node) {
            this.rank_node = node;
        }

        @Override
        public Object call() throws Exception {
            Object key = getCalKey();
            int n = 0;
            Node tArray = rank_node;
            while (tArray.getFirstChild() != null) {
                tArray = tArray.getFirstChild();
                n++;
            }
            Node firstLeaf = tArray;
            TreeMap<Comparable, Integer> treeMap = new TreeMap<Comparable, Integer>(type == 0 ? BIBaseConstant.COMPARATOR.COMPARABLE.ASC : BIBaseConstant.COMPARATOR.COMPARABLE.DESC);
            while (isNotEnd(tArray, n)) {
                Comparable number = (Comparable)tArray.getSumaryValue(key);
                Integer thisNum = new Integer(1);
                Integer oladNum = treeMap.get(number);
                if (oladNum != null) {
                    thisNum = new Integer(oladNum.intValue() + 1);
                }
                treeMap.put(number, thisNum);
                tArray = tArray.getSibling();
            }
            // ranks start at 1; equal values share a rank and the following rank skips past them
            int order = 1;
            Map<Object, Integer> result = new HashMap<Object, Integer>();
            for (Map.Entry<Comparable, Integer> entry : treeMap.entrySet()) {
                result.put(entry.getKey(), new Integer(order));
                order += entry.getValue();
            }
            tArray = firstLeaf;
            while (isNotEnd(tArray, n)) {
                Number number = tArray.getSumaryValue(key);
                tArray.setSumaryValue(createTargetKey(), result.get(number));
                tArray = tArray.getSibling();
            }
            return null;
        }

        private boolean isNotEnd(Node node, int n) {
            if (node == null) {
                return false;
            }
            Node tArray = node;
            for (int i = 0; i < n; i++) {
                tArray = tArray.getParent();
            }
            return tArray == rank_node;
        }

    }

    @Override
    public int hashCode() {
        // Combines the parent hash, a fixed constant and type, so keys that are equal under equals
        // hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + 879569108;
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The parent comparison runs first, then the class and type must both match.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BIRankCalTargetKey other = (BIRankCalTargetKey) obj;
        if (type != other.type)
            return false;
        return true;
    }


}
