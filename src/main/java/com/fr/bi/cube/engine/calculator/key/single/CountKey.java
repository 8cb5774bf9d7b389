/*
 * Counts a column's rows in a group, either as the number of set positions in the group's index
 * or, when a distinct field is given, as a distinct count the cube table computes on that field.
 * SumaryKey calls createSumValue per group; the calculateChildNodes methods roll child counts up
 * into parents. Distinct counts cannot be added across children, so every roll-up returns null for
 * them.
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

public class CountKey extends SumaryKey {

	private static final long serialVersionUID = 3447669947358786022L;
	/**
	 * -1 means plain row counting; any other value is the field handed to the distinct count and
	 * switches roll-ups off.
	 */
	private int distinct_field = -1;
	
    public CountKey(ColumnKey ckey, TargetFilter filter){
    	this(ckey, filter, -1);
    }
	
	public CountKey(ColumnKey ckey, TargetFilter filter,int distinct_field) {
		super(ckey, filter);
		this.distinct_field = distinct_field;
	}

	@Override
	public int getSumaryType() {
		return 4;
	}

    @Override
    public SumaryCalculator createSumaryCalculator(CubeTable column, SumaryContainer cale) {
        return new SumaryCalculator(column, this,cale);
    }

	@Override
	public Double calculateChildNodes(TargetGettingKey key,
			Collection<Node> childs) {
		return calculateNodes (key , childs);
	}
	

	@Override
	public Double calculateChildNodesOnce(TargetGettingKey key,
			Collection<CrossNode> childs) {
		
		if(distinct_field != -1){      //去重计数不支持左侧累计
			return null;
		}
		
		// Children without a value add nothing, so an empty collection gives 0 rather than null,
		// unlike SumKey.
		double a = 0d;
		for (CrossNode n : childs) {
            Number sub = n.getSumaryValue(key);
            if (sub != null) {
                a += sub.doubleValue();
            }
        }
        return new Double(a);
	}

	@Override
	public Double calculateChildNodes(Collection<Node> childs) {
		return calculateNodes (this , childs);
	}

    private Double calculateNodes(Object key, Collection<Node> childs) {

    	if(distinct_field != -1){
			return null;
		}
    	

    	double a = 0d;
    	for(Node n : childs){
    		Number sub = n.getSumaryValue(key);
    		if(sub != null){
    			a += sub.doubleValue();
    		}else if(n.getChildLength() > 0){
    			Double subD = calculateNodes(key,n.getChilds());
    			if(subD != null){
    				a += subD.doubleValue();
    			}
    		}
    	}
    	
    	return  new Double(a);
    }

	@Override
	public double createSumValue(GroupValueIndex gvi, CubeTable column) {
		if(distinct_field != -1){
			return column.getDistinctCountValue(gvi, distinct_field); 
		}
		// A null group index counts as 0 rows.
		return gvi == null ? 0 : gvi.get1PostionCount();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The distinct field takes part in hashing and equality so plain and distinct counts on
		// one column remain separate keys.
		result = prime * result + distinct_field;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (! super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		CountKey other = (CountKey) obj;
		if (distinct_field != other.distinct_field) return false;
		return true;
	}

}
