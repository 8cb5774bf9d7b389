/*
 * Abstract key naming one column of a table, together with an optional chain of table relations,
 * used to fetch grouped value collections and value counts from the cube index managers.
 * Constructors copy table identity from a table, another key or a field. The relation chain is set
 * by setRelationList or taken over by the copy constructor, and getRelationList and
 * getParentRelationList either reuse it or look up a path toward a target table. Equality and
 * hashing include the relation chain, while fieldEquals compares only table and field name.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BITableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

import java.util.Comparator;
import java.util.Iterator;

/**
 * 有序迭代器的主键key，包括字段名及表信息
 */
public abstract class ColumnKey extends BIAbstractFieldDefine {
    private static final long serialVersionUID = -8380008114442768896L;
    /**
     * Ordered relation chain, possibly null. Its last relation's foreign key table and its first
     * relation's primary key table are what the two relation getters match against a target.
     */
    private BITableRelation[] relationList;

    /**
     * With a null table the key gets a null table name, schema and link and empty database and
     * show names. The field name always comes from columnName.
     */
    public ColumnKey(BIAbstractTableDefine table, String columnName) {
        if (table == null) {
            setTableName(null);
        } else {
            setTableName(table.getTableName());
        }
        setSchema(table == null ? null : schemaNullCheck(table.getSchema()));
        setDbName(table == null ? "" : table.getDbName());
        setTableShowName(table == null ? "" : table.getShowName());
        setDBLink(table == null ? null : table.getDBLink());
        this.setFieldName(columnName);
    }
    
    /**
     * The relation array reference is shared with ck, not copied, so changes to its elements show
     * in both keys; clone gives an independent chain. A null ck yields the same empty table data
     * as a null table and a null field name.
     */
    public ColumnKey(ColumnKey ck) {

        if (ck == null) {
            setTableName(null);
        } else {
            setTableName(ck.getTableName());
        }
        setSchema(ck == null ? null : schemaNullCheck(ck.getSchema()));
        setDbName(ck == null ? "" : ck.getDbName());
        setTableShowName(ck == null ? "" : ck.getShowName());
        setDBLink(ck == null ? null : ck.getDBLink());
        this.setFieldName(ck == null ? null : ck.getFieldName());
        if(ck != null) {
        	this.relationList = ck.relationList;
        }
    }
    
    /**
     * Unlike the copy constructor, this takes no relation chain, even when field is itself a
     * ColumnKey passed under this type.
     */
    public ColumnKey(BIAbstractFieldDefine field) {

        if (field == null) {
            setTableName(null);
        } else {
            setTableName(field.getTableName());
        }
        setSchema(field == null ? null : schemaNullCheck(field.getSchema()));
        setDbName(field == null ? "" : field.getDbName());
        setTableShowName(field == null ? "" : field.getShowName());
        setDBLink(field == null ? null : field.getDBLink());
        this.setFieldName(field == null ? null : field.getFieldName());
    }

    @Override
    public int hashCode() {
        // Folds the relation chain into the inherited hash, in step with equals, which also
        // compares the chain.
        return 31 * super.hashCode() + CubeEngineUtils.hashObjects(relationList);
    }

    /**
     * Returns the stored chain when its last foreign key table is target. Otherwise, for a
     * non-null target, it asks for all relation paths from target to this key's table and returns
     * the first, printing the candidates when there is more than one, or null when there is none.
     * With a null target the stored chain, possibly null, is returned.
     */
    public BITableRelation[] getRelationList(BITableKey target) {
    	if(isRigthRelation(target)) {
    		return relationList;
    	}
        if (target != null) {
        	BITableRelation[][] relationPathList = CubeEngineUtils.getRelationPathsBetween(target, this.createKey());
            if (relationPathList != null && relationPathList.length > 0) {
                if (relationPathList.length > 1){
                    System.out.println("存在多路径未设置情况，默认使用第一路径："+toString(relationPathList));
                }
                return relationPathList[0];
            }
            return null;
        }
        return this.relationList;
    }
    
    /**
     * Mirrors getRelationList: it matches target against the first relation's primary key table
     * and searches paths from this key's table to target.
     */
    public BITableRelation[] getParentRelationList(BITableKey target) {
    	if(isLeftRelation(target)) {
    		return relationList;
    	}
    	if (target != null) {
        	BITableRelation[][] relationPathList = CubeEngineUtils.getRelationPathsBetween(this.createKey(), target);
            if (relationPathList != null && relationPathList.length > 0) {
                if (relationPathList.length > 1){
                    System.out.println("存在多路径未设置情况，默认使用第一路径："+toString(relationPathList));
                }
                return relationPathList[0];
            }
            return null;
        }
        return this.relationList;
    }
    
    private boolean isRigthRelation(BITableKey target) {
		return relationList != null && relationList.length > 0 && ComparatorUtils.equals(relationList[relationList.length - 1].getForeignKey().createKey(), target);
	}

    private boolean isLeftRelation(BITableKey target) {
		return relationList != null && relationList.length > 0 && ComparatorUtils.equals(relationList[0].getPrimaryKey().createKey(), target);
	}
    
	/**
	 * Formats paths for the warning message: relations within a path are joined with "->" and
	 * every path ends with ";", so two one-relation paths print as "a;b;".
	 */
	public String toString(BITableRelation[][] relationPathList) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < relationPathList.length; i++) {
			BITableRelation[] relations = relationPathList[i];
			for (int j = 0; j < relations.length; j++) {
				sb.append(relations[j].toString());
				if(j != relations.length-1) {
					sb.append("->");
				}
			}
			sb.append(";");
		}
		return sb.toString();
	}

	public void setRelationList(BITableRelation[] treeIteratorRelations) {
        this.relationList = treeIteratorRelations;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact-class check keeps a subclass key from ever equalling a plain key that has the
        // same table and field.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ColumnKey other = (ColumnKey) obj;
        if (!ComparatorUtils.equals(this.getFieldName(), other.getFieldName())) {
            return false;
        }
        if (!ComparatorUtils.equals(this.relationList, other.relationList)) {
            return false;
        }
        return true;
    }

    
    /**
     * Looser than equals: it ignores the relation chain and the concrete subclass and compares
     * only table identity and field name.
     */
    public boolean fieldEquals(Object obj) {
        return (obj instanceof ColumnKey) && super.tableEquals(obj) && ComparatorUtils.equals(this.getFieldName(), ((ColumnKey)obj).getFieldName());
    }

    /**
     * Returns null when the index manager has no collection for this column as seen from table
     * from.
     */
    public Iterator createValueMapIterator(BITableKey from) {
    	CubeCollectionGetter getter = CubeIndexManager.getInstance().getGroupCollection(this, from);
    	return getter == null ? null : getter.entrySet().iterator();
    }

    public CubeCollectionGetter createValueMap(BITableKey from) {
    	return CubeIndexManager.getInstance().getGroupCollection(this, from);
    }
    
    /**
     * Reads the group from the generating index with an empty relation chain, so the stored
     * relations play no part.
     */
    public CubeCollectionGetter createGeneratingValueMap(BITableDefine referenceTable) {
    	return GeneratingTableIndexManager.getInstance().getTableIndex(this).loadGroup(this, new BITableRelation[0]);
    }

    public CubeCollectionGetter createValueMapWithOutRelation() {
        return CubeIndexManager.getInstance().getGroupCollection(this);
    }

    public boolean hasSelfGroup() {
        return false;
    }

    /**
     * Looks up the indices for the single value in this key's table. The first entry gives the
     * count through get1PostionCount, narrowed to int, and a missing index gives 0.
     */
    public int getBaseTableValueCount(Object value) {
    	CubeTable ti = CubeIndexManager.getInstance().getTableIndex(this);
    	GroupValueIndex[] gvis = ti.getIndices(getColumnIndex(ti), new Object[]{value});
    	if(gvis[0] != null) {
    		return (int)gvis[0].get1PostionCount();
    	}
        return 0;
    }

    public int getColumnIndex(CubeTable ti) {
        return ti.getColumnIndex(this.getFieldName());
    }

    /**
     * Counts as super large when the grouped collection seen from from has more than 20000
     * entries; a missing collection counts as not large.
     */
    public boolean isSupperLargeGroup(BITableKey from) {
        CubeCollectionGetter gc = CubeIndexManager.getInstance().getGroupCollection((ColumnKey)this.clone(), from);
        return gc != null && gc.size() > 20000;
    }
    
    /**
     * Same threshold, but the group is loaded straight from the table index with an empty relation
     * chain; subclasses that return false avoid this load.
     */
    public boolean isSupperLargeGroup() {
    	ColumnKey cloned = (ColumnKey)clone();
        return CubeIndexManager.getInstance().getTableIndex(cloned).loadGroup(cloned, new BITableRelation[0]).size() > 20000;
    }

    /**
     * 用于排序
     */
    public Comparator getComparator(){
        return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
    }

    @Override
    public Object clone() {
        ColumnKey cloned = (ColumnKey)super.clone();
        cloned.setFieldName(this.getFieldName()); 
        // A non-null chain is rebuilt with cloned relations, so changes to the copy's relations do
        // not reach this key.
        if(relationList != null) {
        	int len = relationList.length;
        	cloned.relationList = new BITableRelation[len];
        	for(int i=0;i<len;i++) {
        		cloned.relationList[i] = (BITableRelation)relationList[i].clone();
        	}
        }
        return cloned;
    }

    /** 用于构造空值对应的分组*/
    public Object createEmptyValue(){
		// Subclasses override this to give their own empty-group value, as DateColumnKey does.
		return "";
	}
}
