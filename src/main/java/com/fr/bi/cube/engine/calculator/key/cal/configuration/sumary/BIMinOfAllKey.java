/*
 * Finds, for each group node, the smallest calculated value among the deepest nodes under it and
 * writes that minimum onto each of those nodes under the key from createTargetKey(). The base
 * class builds one task per group through createNodeDealWith and runs them together. Each task
 * reads the leaves once to fold the minimum, then walks them again to write it. One task type
 * walks a Node tree, the other a CrossNode along its left-side links.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary;

import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;

import java.util.Map;
import java.util.concurrent.Callable;

public class BIMinOfAllKey extends BISumaryOfAllCalTargetKey {

	private static final long serialVersionUID = 7377468639926482510L;

	public BIMinOfAllKey(String dimensionName, String calKey,
			Map dateSettings, int start_group) {
		super(dimensionName, calKey, dateSettings, start_group);
	}

	@Override
	public int getSumaryType() {
		// Summary type code 2, distinct from the codes of the other summary keys in this package.
		return 2;
	}

	@Override
	public Callable createNodeDealWith(Node rank_node) {
		return new RankDealWith(rank_node);
	}

	/**
	 * Task for one group of a Node tree. It descends first children to the leftmost leaf,
	 * recording the depth i, then follows siblings that are still under rank_node at that depth.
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
            // min stays null until a leaf with a value appears, because a null also takes the
            // first branch; later nulls are ignored. Values null, 8, 5 give null, then 8, then
            // Double 5.0.
            Number min = null;
            while (isNotEnd(f_curr, i)) {
                Number designated_value = f_curr
                        .getSumaryValue(calkey);
                if (min == null) {
                    min = designated_value;
                } else if (designated_value != null) {
                    // After the first comparison the result is a Double, while a lone non-null
                    // value keeps its original Number type.
                    min = new Double(Math.min(min.doubleValue(),
                            designated_value.doubleValue()));
                }
                f_curr = f_curr.getSibling();
            }
            f_curr = child_curr;
            // Groups where no leaf has a value get no write at all, so their target key stays
            // unset.
            if (min != null) {
                while (isNotEnd(f_curr, i)) {
                    f_curr.setSumaryValue(createTargetKey(), (min));
                    f_curr = f_curr.getSibling();
                }
            }
            return null;
		}

        /**
         * Accepts a leaf only if it is non-null and its ancestor heap levels up is rank_node,
         * which ends the sibling walk at the group's edge. For a childless rank_node only
         * rank_node itself qualifies.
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
	 * CrossNode counterpart of the minimum task, walking left first children, bottom siblings and
	 * left parents.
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
            Number min = null;
            while (isNotEnd(f_curr, i)) {
                Number designated_value = f_curr.getSumaryValue(calkey);
                if (min == null) {
                    min = designated_value;
                } else if (designated_value != null) {
                    min = new Double(Math.min(min.doubleValue(), designated_value.doubleValue()));
                }
                f_curr = f_curr.getBottomSibling();
            }
            f_curr = child_curr;
            if (min != null) {
                while (isNotEnd(f_curr, i)) {
                    f_curr.setSumaryValue(createTargetKey(), (min));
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
