/*
 * Writes a running total of each leaf's summary value within groups of a result tree, stored under
 * this key's own target key. Groups are found by going down start_group levels along first
 * children, or left first children for CrossNode. Each node on that level, with its later
 * siblings, becomes one task, and all tasks go to CubeEngineUtils.invokeAllCubeTasks. Each task
 * walks its group's leaves in sibling order and adds every value to a sum that starts at zero, so
 * totals never carry across groups.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BISumOfAboveCalTargetKey extends BIConfiguratedCalculatorTargetKey {
    private static final long serialVersionUID = 5169050385302976329L;

    public BISumOfAboveCalTargetKey(String key, String text, Map properties, int start_group) {
        super(key, text, properties, start_group);
    }


    @Override
    public int getSumaryType() {
        return 0;
    }

    @Override
    public void calCalculateTarget(Node node) {
        // With no source key there is nothing to add up, and no value is written.
        if (getCalKey() == null) {
            return;
        }
        Node tArray = node;
        int num = 0;
        // Stops early at a leaf, so a tree shallower than start_group is grouped at the deepest
        // level reached.
        while (num < start_group && tArray.getFirstChild() != null) {
            tArray = tArray.getFirstChild();
            num++;
        }
        List<Callable> tasks = new ArrayList<Callable>();
        while (tArray != null) {
            // Each node on the chosen level starts its own running total.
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
            int n = 0;
            CrossNode tArray = rank_node;
            // The first leaf's depth n lets isNotEnd stop the walk once a bottom sibling belongs
            // to another group.
            while (tArray.getLeftFirstChild() != null) {
                tArray = tArray.getLeftFirstChild();
                n++;
            }
            double sum = 0;
            while (isNotEnd(tArray, n)) {
                Number number = tArray.getSumaryValue(key);
                // A missing value adds nothing, but the leaf still gets the current total. For
                // example, values 2, null, 5 give 2.0, 2.0, 7.0.
                sum += number == null ? 0 : number.doubleValue();
                tArray.setSumaryValue(createTargetKey(), new Double(sum));
                tArray = tArray.getBottomSibling();
            }
            return null;
        }

        /**
         * Returns true only when climbing n left parents from the node reaches rank_node. A null
         * node ends the walk.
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
     * Builds the same running total over a plain Node tree, using first child, sibling and parent
     * links.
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
            double sum = 0;
            while (isNotEnd(tArray, n)) {
                Number number = tArray.getSumaryValue(key);
                sum += number == null ? 0 : number.doubleValue();
                tArray.setSumaryValue(createTargetKey(), new Double(sum));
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
        // Mixes the parent hash with a fixed constant. equals adds only a class check, so the two
        // stay consistent.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + 1242855241;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Past the parent's checks, only the exact class must match, since this key has no fields
        // of its own.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        return true;
    }
}
