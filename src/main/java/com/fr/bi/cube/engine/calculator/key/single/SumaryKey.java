/*
 * Base for single-column aggregate targets: it holds an optional filter, narrows each group's row
 * index by it and stores whatever value the subclass's createSumValue computes from the remaining
 * rows. When a filter is set, calculateFilterIndex has to run before doCalculator, since
 * runTraversal intersects the group index with the prepared filterIndex. createCalcualteTargets
 * returns just this key, and equality covers the column, the filter and the aggregate type.
 */
package com.fr.bi.cube.engine.calculator.key.single;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.SumaryContainer;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;

public abstract class SumaryKey extends ColumnKey implements BITargetKey {
	private static final long serialVersionUID = 4488941101288139865L;
	//not serialized; built by calculateFilterIndex
    private transient GroupValueIndex filterIndex = null;
    private TargetFilter filter;
    
    protected SumaryKey(ColumnKey ckey, TargetFilter filter){
    	super(ckey);
    	this.filter = filter;
    }

    @Override
    public void calculateFilterIndex(){
    	if(filter != null){
    		this.filterIndex = filter.createFilterIndex(createKey());
    	}
    }

    @Override
    public void doCalculator(CubeTable column, SumaryContainer cale) {
        this.runTraversal(column,cale);
    }

    protected void runTraversal(CubeTable column, SumaryContainer cale) {
        // A group without an index is skipped and gets no value.
        GroupValueIndex gvi = cale.getIndex4Cal();
        if(gvi != null){
	        if (filter != null) {
	            // Intersecting limits the aggregated rows to those that pass the filter.
	            gvi = gvi.AND(filterIndex);
	        }
	        this.runValue(column,cale,gvi);
        }
    }

    public abstract double createSumValue(GroupValueIndex gvi, CubeTable column);

    protected void runValue(CubeTable column, SumaryContainer cale, GroupValueIndex gvi) {
    	// When no rows remain after filtering nothing is stored, so the node has no value rather
    	// than 0.
    	if(!gvi.isAllEmpty()){
    		cale.setSumaryValue(this,createSumValue(gvi,column));
    	}
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (getSumaryType() ^ (getSumaryType() >>> 32));
        result = prime * result + (filter == null ? 0 : filter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (! super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        SumaryKey other = (SumaryKey) obj;
        
        if (filter == null) {
            if (other.filter != null) return false;
        } else if (! ComparatorUtils.equals(filter, other.filter)) return false;
        // The aggregate type is compared so keys on the same column and filter but with different
        // aggregations are unequal.
        if(this.getSumaryType() != other.getSumaryType()){
        	return false;
        }
        return true;
    }

	@Override
    public BITargetKey[] createCalcualteTargets(){
    	return new BITargetKey[]{this};
    }

}
