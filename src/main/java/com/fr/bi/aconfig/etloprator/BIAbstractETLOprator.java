/*
 * Gives ETL operators shared defaults: a target table name, a cached md5 string, no relation
 * copying, no added field, no incremental support and an empty IncreaseResult, so subclasses
 * override only what differs.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.IncreaseResult;
import com.fr.bi.data.BITableKey;

import java.util.Map;

public abstract class BIAbstractETLOprator  implements BIETLOprator {
	protected String tableName;
	/**
	 * BIFieldFormularOprator fills this lazily and treats an empty value as not yet computed.
	 */
	protected	String md5;

	@Override
	public boolean isRelationCopyOprator() {
		return false;
	}

	@Override
	public boolean containsAddField(String fieldName) {
		return false;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public boolean supportIncrease() {
		return false;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public IncreaseResult createIncreaseInfo(Map<BITableKey, IncreaseResult> lastSuccessParents, BIETLBusiTable table) {
		return new IncreaseResult();
	}
}
