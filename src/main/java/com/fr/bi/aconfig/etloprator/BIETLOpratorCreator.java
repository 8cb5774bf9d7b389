/*
 * Maps a type string to a fresh operator built with its no-argument constructor, or to null when
 * no branch matches.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.general.ComparatorUtils;

public class BIETLOpratorCreator {
	/**
	 * Matching is by exact string. Each call returns a new instance, so two calls never hand back
	 * the same operator.
	 */
	public static BIETLOprator createOpratorByType(String type) {
		if (ComparatorUtils.equals(type, "BIFieldFormularOprator")) {
			return new BIFieldFormularOprator();
		} else if (ComparatorUtils.equals(type, "BIFieldGroupOprator")) {
			return new BIFieldGroupOprator();
		} else if (ComparatorUtils.equals(type, "BIOneFieldUnionRelationOprator")) {
			return new BIOneFieldUnionRelationOprator();
		} else if (ComparatorUtils.equals(type, "BIOneFieldIsometricUnionRelationOprator")) {
			return new BIOneFieldIsometricUnionRelationOprator();
		} else if (ComparatorUtils.equals(type, "TwoFieldUnionRelationOprator")) {
			return new BITwoFieldUnionRelationOprator();
		} else if (ComparatorUtils.equals(type, "BITableColumnFilterOprator")) {
			return new BITableColumnFilterOprator();
		} else if (ComparatorUtils.equals(type, "BITableColumnFilterOprator")) {
			return new BITableColumnFilterOprator();
		} else if (ComparatorUtils.equals(type, "BITableColumnRowTransOprator")) {
			return new BITableColumnRowTransOprator();
		} else if (ComparatorUtils.equals(type, "BITableFilterOprator")) {
			return new BITableFilterOprator();
		} else if (ComparatorUtils.equals(type, "BITableSumByGroupOprator")) {
			return new BITableSumByGroupOprator();
		} else if (ComparatorUtils.equals(type, "BITableUnionOprator")) {
			return new BITableUnionOprator();
		} else if (ComparatorUtils.equals(type, "BITableJoinOprator")) {
			return new BITableJoinOprator();
		}
		// Unrecognised or null type strings fall through to here, so callers must check the result
		// before use.
		return null;
	}
}
