/*
 * Computes, for each group node handed to it, the average of the calculated value over the deepest
 * nodes under that group and writes the average back onto each of those nodes under the key from
 * createTargetKey(). The base class builds one task per group through createNodeDealWith and runs
 * them together. One task type walks a Node tree; the other walks a CrossNode along its left-side
 * links.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary;

import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;

import java.util.Map;
import java.util.concurrent.Callable;

public class BIAvgOfAllKey extends BISumaryOfAllCalTargetKey {

	private static final long serialVersionUID = -1147344812297195470L;

	public BIAvgOfAllKey(String dimensionName, String calKey,
			Map dateSettings, int start_group) {
		super(dimensionName, calKey, dateSettings, start_group);
	}

	@Override
	public int getSumaryType() {
		// Summary type code: the five summary keys in this package return 0 to 4, and 3 marks this
		// average key.
		return 3;
	}

	@Override
	public Callable createNodeDealWith(Node rank_node) {
		return new RankDealWith(rank_node);
	}

	/**
	 * Task for one group of a Node tree. It descends first children to find the leftmost leaf and
	 * its depth i, then walks the sibling chain from that leaf while isNotEnd holds: once to add
	 * up and count, once to write the average.
	 */
	private class RankDealWith implements Callable {

		private Node rank_node;

		private RankDealWith(Node rank_node) {
			this.rank_node = rank_node;
		}

		@Override
		public Object call() throws Exception {
			Object calkey = getCalKey();
            Node child_curr = rank_node;
            Node f_curr = rank_node;
            int i = 0;
            while (child_curr.getFirstChild() != null) {
                child_curr = child_curr.getFirstChild();
                f_curr = child_curr;
                i++;
            }
            double sum = 0D;
            // j counts every visited leaf, including those with no value, so nulls pull the
            // average down: values 2, null, 4 give sum 6, j 3, average 2.0.
            int j = 0;
            while (isNotEnd(f_curr, i)) {
                Number value = f_curr.getSumaryValue(calkey);
                if (value != null) {
                    sum += value.doubleValue();
                }
                f_curr = f_curr.getSibling();
                j++;
            }
            f_curr = child_curr;
            // Skips the write when no leaf was visited, which also keeps the division away from a
            // zero count.
            if (j > 0) {
                Double avg = new Double(sum / j);
                while (isNotEnd(f_curr, i)) {
                    f_curr.setSumaryValue(createTargetKey(), avg);
                    f_curr = f_curr.getSibling();
                }
            }
            return null;
		}

        /**
         * True only while curr is non-null and its ancestor heap levels up is rank_node, so the
         * walk stops once the sibling chain leaves this group. With no children, heap is 0 and
         * only rank_node itself passes, because its sibling's zero-level ancestor is the sibling
         * itself.
         */
        private boolean isNotEnd(Node curr, int heap) {
            if (curr == null) {
                return false;
            }
            Node p_curr = curr;
            for (int i = 0; i < heap; i++) {
                p_curr = p_curr.getParent();
            }
            return p_curr == rank_node;
        }
	}

	@Override
	public Callable createNodeDealWith(CrossNode rank_node) {
		return new RankDealWithCrossNode(rank_node);
	}
	
	/**
	 * Same average as RankDealWith, but it walks down left first children, across bottom siblings
	 * and up left parents of the CrossNode.
	 */
	private class RankDealWithCrossNode implements Callable {

        private CrossNode rank_node;

        private RankDealWithCrossNode(CrossNode rank_node) {
            this.rank_node = rank_node;
        }

        @Override
        public Object call() throws Exception {
            Object calkey = getCalKey();
            CrossNode child_curr = rank_node;
            CrossNode f_curr = rank_node;
            int i = 0;
            while (child_curr.getLeftFirstChild() != null) {
                child_curr = child_curr.getLeftFirstChild();
                f_curr = child_curr;
                i++;
            }
            double sum = 0D;
            int j = 0;
            while (isNotEnd(f_curr, i)) {
                Number value = f_curr.getSumaryValue(calkey);
                if (value != null) {
                    sum += value.doubleValue();
                }
                f_curr = f_curr.getBottomSibling();
                j++;
            }
            f_curr = child_curr;
            if (j > 0) {
                Double avg = new Double(sum / j);
                while (isNotEnd(f_curr, i)) {
                    f_curr.setSumaryValue(createTargetKey(), avg);
                    f_curr = f_curr.getBottomSibling();
                }
            }
            return null;
        }

        private boolean isNotEnd(CrossNode curr, int heap) {
            if (curr == null) {
                return false;
            }
            CrossNode p_curr = curr;
            for (int i = 0; i < heap; i++) {
                p_curr = p_curr.getLeftParent();
            }
            return p_curr == rank_node;
        }
    }
}
