/*
 * Sums a column's values per group and rolls child sums up into parents. createSumValue asks the
 * cube table for the group total at the column index resolved against that table; the roll-ups add
 * children's stored values, descending into a child's own children when it has none. Unlike
 * counting, a roll-up returns null when no child contributed, keeping an absent total apart from a
 * zero one. The nested Sum thread adds up numbers taken from a queue until stopRunning is called.
 */
package com.fr.bi.cube.engine.calculator.key.single;

import com.fr.bi.cube.engine.calculator.SumaryCalculator;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.SumaryContainer;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.report.data.target.filter.TargetFilter;

import java.util.Collection;
import java.util.Queue;

public class SumKey extends SumaryKey {

	private static final long serialVersionUID = 3092151610397394316L;

    public SumKey(ColumnKey ckey, TargetFilter filter){
    	super(ckey, filter);
    }

	@Override
	public int getSumaryType() {
		return 0;
	}

    @Override
    public SumaryCalculator createSumaryCalculator(CubeTable column, SumaryContainer cale) {
        return new SumaryCalculator(column, this, cale);
    }

    @Override
    public double createSumValue(GroupValueIndex gvi, CubeTable column) {
        return column.getSUMValue(gvi, getColumnIndex(column));
    }
    
	@Override
	public Double calculateChildNodes(TargetGettingKey key,
			Collection<Node> childs) {
		return calculateNodes(key, childs);
	}

	@Override
	public Double calculateChildNodesOnce(TargetGettingKey key,
			Collection<CrossNode> childs) {
		double a = 0d;
		// Records whether any child had a value, so all-null children yield null rather than 0.
		boolean b = false;
		for (CrossNode n : childs) {
            Number sub = n.getSumaryValue(key);
            if (sub != null) {
            	b = true;
                a += sub.doubleValue();
            }
        }
        return b ? new Double(a) : null;
	}

	@Override
	public Double calculateChildNodes(Collection<Node> childs) {
		return calculateNodes(this, childs);
	}

    private Double calculateNodes(Object key, Collection<Node> childs) {
    	double a = 0d;
    	boolean b = false;
    	for(Node n : childs){
    		Number sub = n.getSumaryValue(key);
    		if(sub != null){
    			b = true;
    			a += sub.doubleValue();
    		}else if(n.getChildLength() > 0){
    			// Recursion reaches nodes that were never given a value, e.g. a parent lacking one
    			// whose children hold 2.5 and 4 contributes 6.5.
    			Double subD = calculateNodes(key,n.getChilds());
    			if(subD != null){
    				b = true;
    				a += subD.doubleValue();
    			}
    		}
    	}
    	
    	return  b ? new Double(a) : null;
    }

    /**
     * Keeps adding the values taken from the queue until stopped.
     */
    public class Sum extends Thread {
		private Queue<Double> queue;
		private double result = 0d;
		/**
		 * Volatile so the flag cleared by stopRunning on another thread is seen by the loop in
		 * run.
		 */
		private volatile boolean running = true;
		
		public Sum(Queue<Double> queue){
			this.queue = queue;
		}
    	
		@Override
		public void run(){
			while(running){
				while(!queue.isEmpty()){
					result += queue.remove().doubleValue();
				}
			}
			// After the flag is seen, one last drain adds values still queued so they count toward
			// the result.
			while(!queue.isEmpty()){
				result += queue.remove().doubleValue();
			}
		}

		/**
		 * The full total is only in place once run has returned after stopRunning.
		 */
		public double getResult(){
			return result;
		}

		public void stopRunning(){
			running = false;
		}
    }

}
