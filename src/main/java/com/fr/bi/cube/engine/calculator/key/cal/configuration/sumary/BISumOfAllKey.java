/*
 * Adds up the calculated value over the deepest nodes under each group node and writes the total
 * onto each of those nodes under the key from createTargetKey(). The base class builds one task
 * per group through createNodeDealWith and runs them together. One task type walks a Node tree;
 * the other walks a CrossNode through its left-side links.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary;

import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;

import java.util.Map;
import java.util.concurrent.Callable;

public class BISumOfAllKey extends BISumaryOfAllCalTargetKey {

	private static final long serialVersionUID = -1339259198197035115L;

	public BISumOfAllKey(String dimensionName, String calKey,
			Map dateSettings, int start_group) {
		super(dimensionName, calKey, dateSettings, start_group);
	}

	@Override
	public int getSumaryType() {
		// Summary type code 0, distinct from the codes of the other summary keys in this package.
		return 0;
	}

	@Override
	public Callable createNodeDealWith(Node rank_node) {
		return new RankDealWith(rank_node);
	}

	/**
	 * Task for one group of a Node tree. It descends first children to find the leftmost leaf and
	 * its depth i, then makes a read pass and a write pass along the sibling chain while isNotEnd
	 * holds.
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
            // Leaves without a value add nothing: values 5, null, 2 give 7.0.
            double sum = 0D;
            while (isNotEnd(f_curr, i)) {
                Number value = f_curr.getSumaryValue(calkey);
                if (value != null) {
                    sum += value.doubleValue();
                }
                f_curr = f_curr.getSibling();
            }
            Double sum_double = new Double(sum);
            f_curr = child_curr;
            // Unlike the average, maximum and minimum keys, the sum is written even when no leaf
            // has a value, so such groups get 0.0.
            while (isNotEnd(f_curr, i)) {
                f_curr.setSumaryValue(createTargetKey(), sum_double);
                f_curr = f_curr.getSibling();
            }
            return null;
		}

        /**
         * True only while curr is non-null and its ancestor heap levels up is rank_node, so both
         * passes stop where the sibling chain leaves this group.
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
	 * CrossNode counterpart of the sum task, walking left first children, bottom siblings and left
	 * parents.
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
            while (isNotEnd(f_curr, i)) {
                Number value = f_curr.getSumaryValue(calkey);
                if (value != null) {
                    sum += value.doubleValue();
                }
                f_curr = f_curr.getBottomSibling();
            }
            Double sum_double = new Double(sum);
            f_curr = child_curr;
            while (isNotEnd(f_curr, i)) {
                f_curr.setSumaryValue(createTargetKey(), (sum_double));
                f_curr = f_curr.getBottomSibling();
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
