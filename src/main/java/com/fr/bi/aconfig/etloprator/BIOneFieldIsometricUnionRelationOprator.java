package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.fieldrelation.BIOneFieldIsometricUnionRelation;

/**
 * Like the one-field split, for ids of one fixed length filled with '0': an id is cut after its
 * deepest level that is not all '0', and every level value is filled up to the full length again.
 * For level ends {2,4} and length 6, "120300" gives "120000" and "120300"; "120000" gives
 * "120000" and null.
 */
public class BIOneFieldIsometricUnionRelationOprator extends BIOneFieldUnionRelationOprator {
	public static final String XML_TAG = "BIOneFieldIsometricUnionRelationOprator";
	private static final char FILL = '0';

	public BIOneFieldIsometricUnionRelationOprator() {
	}

	public BIOneFieldIsometricUnionRelationOprator(BIOneFieldIsometricUnionRelation relation) {
		super(relation);
		this.totalLength = relation.getColumnSize(0, null);
	}

	@Override
	public String getXMLTAG() {
		return XML_TAG;
	}

	@Override
	protected Object[] createFloorValues(Object id, Object[] ids, Object[] parentIds) {
		String v = fill(text(id));
		Object[] values = super.createFloorValues(v == null ? null : cut(v), ids, parentIds);
		for (int i = 0; i < values.length; i++) {
			values[i] = fill((String) values[i]);
		}
		return values;
	}

	private String fill(String v) {
		if (v == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < totalLength) {
			sb.append(FILL);
		}
		return sb.toString();
	}

	private String cut(String v) {
		for (int i = floorLengths.size(); i >= 0; i--) {
			int start = i == 0 ? 0 : floorLengths.get(i - 1);
			if (v.length() >= start && !isAllFill(v.substring(start))) {
				return v.substring(0, Math.min(v.length(), i == floorLengths.size() ? totalLength : floorLengths.get(i)));
			}
		}
		return v;
	}

	private static boolean isAllFill(String v) {
		for (int i = 0; i < v.length(); i++) {
			if (v.charAt(i) != FILL) {
				return false;
			}
		}
		return true;
	}
}
