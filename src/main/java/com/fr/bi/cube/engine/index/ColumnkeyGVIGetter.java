/*
 * Pairs a visible-data index with an optional calculation index and a set of column keys, and
 * derives new getters by filtering both indexes. AND and createAllCalGvi each build a fresh getter
 * with the same keys instead of reassigning this one's fields. Both read the visible index, so it
 * must be set before they are called.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.cube.engine.store.ColumnKey;

import java.io.Serializable;
import java.util.HashSet;

public class ColumnkeyGVIGetter implements Serializable {

    private static final long serialVersionUID = -6018321818186262203L;
    /**
     * 可见数据金字塔
     */
    private GroupValueIndex showValue;
    private HashSet<ColumnKey> cks = new HashSet<ColumnKey>();

    /**
     * 实际计算数据金字塔
     */
    private GroupValueIndex giv4Cal;

    /**
     * 初始化, 构建可见数据金字塔
     *
     * @param gvi gvi
     */
    public ColumnkeyGVIGetter(GroupValueIndex gvi) {
        showValue = gvi;
    }

    public void add(ColumnKey key) {
        cks.add(key);
    }

    public GroupValueIndex getShowValue() {
        return showValue;
    }

    /**
     * 返回实际计算数据金字塔
     */
    public GroupValueIndex getCalValue() {
        return giv4Cal;
    }
    
    public boolean isUsePeriodFilter(ColumnKey ck){
    	// Linear scan, because a match uses fieldEquals, which the hash set cannot look up.
    	for(ColumnKey tck : cks){
    		if(tck.fieldEquals(ck)){
    			return true;
    		}
    	}
    	return false;
    }

    public void setShowValue(GroupValueIndex gvi) {
        showValue = gvi;
    }

    public void setCalValue(GroupValueIndex gvi) {
        giv4Cal = gvi;
    }

    public ColumnkeyGVIGetter AND(GroupValueIndex ngvi) { //组建一个新的getter对象
        GroupValueIndex vgvi = this.getShowValue();
        ColumnkeyGVIGetter getter;
        // A null filter empties the visible index and keeps its row count.
        if(ngvi == null){
        	getter = new ColumnkeyGVIGetter(LargeGroupValueIndex.createAllEmptyIndex(vgvi.getRowCount())); //过滤条件为null时可见数据为全空索引
        } else {
        	getter = new ColumnkeyGVIGetter(vgvi.AND(ngvi));
        }
        GroupValueIndex cgvi = this.getCalValue();
        // The calculation index is filtered only when both it and the filter exist; if either is
        // missing, the new getter's calculation index is null.
        getter.setCalValue(null != cgvi ? (ngvi != null ? cgvi.AND(ngvi) : null) : null);
        for (ColumnKey key : cks) {
            getter.add(key);
        }
        return getter;
    }

    public ColumnkeyGVIGetter createAllCalGvi() {
        GroupValueIndex vgvi = this.getShowValue();
        ColumnkeyGVIGetter getter = new ColumnkeyGVIGetter(vgvi);
        // Keeps the same visible index and sets the calculation index to one showing every row,
        // sized by the visible index's row count.
        getter.setCalValue(LargeGroupValueIndex.createAllShowIndex(vgvi.getRowCount()));
        for (ColumnKey key : cks) {
            getter.add(key);
        }
        return getter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColumnkeyGVIGetter)) return false;

        ColumnkeyGVIGetter that = (ColumnkeyGVIGetter) o;

        if (cks != null ? !cks.equals(that.cks) : that.cks != null) return false;
        if (giv4Cal != null ? !giv4Cal.equals(that.giv4Cal) : that.giv4Cal != null) return false;
        if (showValue != null ? !showValue.equals(that.showValue) : that.showValue != null) return false;

        return true;
    }
    
    @Override
    public int hashCode() {
    	// Hashes the same three fields that equals compares, so equal getters hash alike.
    	int result = showValue != null ? showValue.hashCode() : 0;
        result = 31 * result + (cks != null ? cks.hashCode() : 0);
        result = 31 * result + (giv4Cal != null ? giv4Cal.hashCode() : 0);
        return result;
    }
}
