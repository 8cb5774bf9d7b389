/*
 * Computes an average target as the quotient of a sum target and a count target over the same
 * column and filter. createCalcualteTargets hands the two component keys to the engine, which must
 * fill their summary values on result nodes before calCalculateTarget reads them back and writes
 * sum divided by count on each node, walking the tree recursively. The calculateChildNodes
 * variants ask the components to total the children and then divide those totals, so a group's
 * average is total sum over total count, not a mean of child averages.
 */
package com.fr.bi.cube.engine.calculator.key.single;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.calculator.key.cal.BIFormulaCalculatorTargetKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;

import java.util.Collection;
import java.util.Set;

public class AvgKey extends BIFormulaCalculatorTargetKey {

    private static final long serialVersionUID = -3295444053220157499L;

    private BITargetKey sum;
    private BITargetKey count;

    private TargetFilter filter;

    public AvgKey(ColumnKey ckey, TargetFilter filter, String formula) {

        // Both components share the column and filter, so numerator and denominator cover the same
        // filtered rows.
        this(new SumKey(ckey, filter), new CountKey(ckey, filter), filter, formula);

    }

    protected AvgKey(BITargetKey sum, BITargetKey count, TargetFilter filter, String formula) {
        // No column or filter goes to the base class; the value comes entirely from the two
        // component targets.
        super(null, formula, null);
        this.filter = filter;
        this.sum = sum;
        this.count = count;
    }

    @Override
    public boolean isAllFieldsReady(Set<TargetGettingKey> keys) {
        return true;
    }

    @Override
    public BITargetKey[] createCalcualteTargets() {
        BITargetKey sum_tcm_= sum;
        BITargetKey count_tcm_= count ;
        return new BITargetKey[]{sum_tcm_,count_tcm_};
    }
    
    @Override
    public void calCalculateTarget(Node parent) {
        // Component values are looked up under this average's own target name, so they must have
        // been stored under that name; e.g. sum 30 and count 4 yield 7.5.
        Double sum_t = (Double) parent.getSumaryValue(new TargetGettingKey(sum,getTargetName()));
        Double count_t = (Double) parent.getSumaryValue(new TargetGettingKey(count,getTargetName()));
        Double result = null;
        // A missing value or a zero count leaves the node without an average instead of dividing
        // by zero.
        if (sum_t != null && (count_t != null && count_t != 0)) {
            result = new Double(sum_t / count_t);
            parent.setSumaryValue(this.createTargetKey(), result);

        }
        // Recurses into every child so each level of the node tree gets its own average.
        int times = parent.getChildLength();
        for(int i = 0;i<times;i++){
        	this.calCalculateTarget(parent.getChild(i));
        }



    }

    @Override
    public BITableKey createKey() {
        // The table key is taken from the sum component, which shares its column with the count.
        return sum.createKey();
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (count == null ? 0 : count.hashCode());
        result = prime * result + (sum == null ? 0 : sum.hashCode());
        result = prime * result + (filter == null ? 0 : filter.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (! super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        AvgKey other = (AvgKey) obj;
        if (filter == null) {
            if (other.filter != null) return false;
        } else if (! ComparatorUtils.equals(filter, other.filter)) return false;
        if (count == null) {
            if (other.count != null) return false;
        } else if (! ComparatorUtils.equals(count, other.count)) return false;
        if (sum == null) {
            if (other.sum != null) return false;
        } else if (! ComparatorUtils.equals(sum, other.sum)) return false;
        return true;
    }

    @Override
    public Double calculateChildNodes(TargetGettingKey key, Collection childs) {
        // Totals are formed over the children first and then divided, e.g. children with sums 10
        // and 20 and counts 2 and 3 give 30/5 = 6, not the mean of 5 and 6.67.
        Double sum_t = sum.calculateChildNodes(new TargetGettingKey(sum, key.getTargetName()) , childs);
        Double count_t = count.calculateChildNodes(new TargetGettingKey(count, key.getTargetName()), childs);
        if (sum_t != null && (count_t != null && count_t != 0)) {
            return new Double(sum_t / count_t);
        }
        return null;
    }


	@Override
	public Double calculateChildNodesOnce(TargetGettingKey key,
			Collection childs) {
        Double sum_t = sum.calculateChildNodesOnce(new TargetGettingKey(sum, key.getTargetName()) , childs);
        Double count_t = count.calculateChildNodesOnce(new TargetGettingKey(count, key.getTargetName()), childs);
        if (sum_t != null && (count_t != null && count_t != 0)) {
            return new Double(sum_t / count_t);
        }
        return null;
	}

	@Override
	public Double calculateChildNodes(Collection childs) {
		Double sum_t = sum.calculateChildNodes(childs);
		Double count_t = count.calculateChildNodes(childs);
		if (sum_t != null && (count_t != null && count_t != 0)) {
			return new Double(sum_t / count_t);
		}
		return null;
	}

	@Override
	public void calCalculateTarget(CrossNode parent, TargetGettingKey targetKey) {
        Number sum_t = parent.getSumaryValue(new TargetGettingKey(sum, targetKey.getTargetName()) );
        Number count_t = parent.getSumaryValue(new TargetGettingKey(count, targetKey.getTargetName()));
        if (sum_t != null && count_t != null && count_t.doubleValue() != 0) {
        	parent.setSumaryValue(targetKey, new Double(sum_t.doubleValue() / count_t.doubleValue()));
        }else{
        	// Unlike the Node variant, a cross node with no usable sum or a zero count gets 0
        	// stored rather than no value.
        	parent.setSumaryValue(targetKey,0);
        }
        
        // Only the left children are recursed, each with the same target key.
        int times = parent.getLeftChildLength();
        for(int i = 0;i<times;i++){
        	this.calCalculateTarget(parent.getLeftChild(i), targetKey);
        }
	}
}
