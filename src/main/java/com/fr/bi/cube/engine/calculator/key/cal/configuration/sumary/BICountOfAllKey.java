/*
 * Counts the deepest nodes under each group node and writes that count onto every one of them
 * under the key from createTargetKey(). The base class builds one task per group through
 * createNodeDealWith and runs them together. One task walks a Node tree; the other walks a
 * CrossNode through its left-side links.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary;

import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;

import java.util.Map;
import java.util.concurrent.Callable;

public class BICountOfAllKey extends BISumaryOfAllCalTargetKey {

	private static final long serialVersionUID = -2455481615321220936L;

	public BICountOfAllKey(String dimensionName, String calKey,
			Map dateSettings, int start_group) {
		super(dimensionName, calKey, dateSettings, start_group);
	}

	@Override
	public int getSumaryType() {
		// Summary type code 4, distinct from the 0 to 3 of the other summary keys in this package.
		return 4;
	}

	@Override
	public Callable createNodeDealWith(Node rank_node) {
		return new RankDealWith(rank_node);
	}

	/**
	 * Reads no calculated value. It only walks the leaves at the deepest first-child depth under
	 * rank_node, along the sibling chain.
	 */
	private class RankDealWith implements Callable {

		private Node rank_node;

		private RankDealWith(Node rank_node) {
			this.rank_node = rank_node;
		}

		@Override
		public Object call() throws Exception {
            Node child_curr = rank_node;
            Node f_curr = rank_node;
            int i = 0;
            while (child_curr.getFirstChild() != null) {
                child_curr = child_curr.getFirstChild();
                f_curr = child_curr;
                i++;
            }
            // w counts leaves whether or not they hold a value: three leaves under a group give
            // each of them Integer 3.
            int w = 0;
            while (isNotEnd(f_curr, i)) {
                f_curr = f_curr.getSibling();
                w++;
            }
            f_curr = child_curr;
            Integer n = new Integer(w);
            // A second pass from the leftmost leaf is needed because the count is only known once
            // the first pass has ended.
            while (isNotEnd(f_curr, i)) {
                f_curr.setSumaryValue(createTargetKey(), n);
                f_curr = f_curr.getSibling();
            }
            return null;
		}

		/**
		 * Limits both passes to leaves whose ancestor heap levels up is rank_node, ending at a
		 * null sibling or at the first leaf that belongs to another group.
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
	 * CrossNode counterpart of the count task, walking left first children, bottom siblings and
	 * left parents.
	 */
	private class RankDealWithCrossNode implements Callable {

		private CrossNode rank_node;

		private RankDealWithCrossNode(CrossNode rank_node) {
			this.rank_node = rank_node;
		}

		@Override
		public Object call() throws Exception {
            CrossNode child_curr = rank_node;
            CrossNode f_curr = rank_node;
            int i = 0;
            while (child_curr.getLeftFirstChild() != null) {
                child_curr = child_curr.getLeftFirstChild();
                f_curr = child_curr;
                i++;
            }
            int w = 0;
            while (isNotEnd(f_curr, i)) {
                f_curr = f_curr.getBottomSibling();
                w++;
            }
            f_curr = child_curr;
            Integer n = new Integer(w);
            while (isNotEnd(f_curr, i)) {
                f_curr.setSumaryValue(createTargetKey(), n);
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
