package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.fieldrelation.BITwoFieldUnionRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits an id/parent id tree into one column per level: level i holds the row's ancestor at depth
 * i (the root first), the row's own id at its own depth.
 */
public class BITwoFieldUnionRelationOprator extends BIOneFieldUnionRelationOprator {
	public static final String XML_TAG = "TwoFieldUnionRelationOprator";
	private transient Object[] parentsOf;
	private transient Map<String, Object> parentById;

	public BITwoFieldUnionRelationOprator() {
	}

	public BITwoFieldUnionRelationOprator(BITwoFieldUnionRelation relation) {
		this.idFieldName = relation.getIdFieldName();
		this.parentIdFieldName = relation.getParentIdFieldName();
		for (int i = 0; i < relation.getColumnLength(); i++) {
			// the size is the id column's, known when the table is built
			addFloor(relation.getFieldName(i), 0, 255);
		}
	}

	@Override
	public String getXMLTAG() {
		return XML_TAG;
	}

	@Override
	protected Object[] createFloorValues(Object id, Object[] ids, Object[] parentIds) {
		if (parentsOf != parentIds) {
			parentsOf = parentIds;
			parentById = new HashMap<String, Object>();
			for (int r = 0; r < ids.length; r++) {
				if (ids[r] != null) {
					parentById.put(text(ids[r]), parentIds[r]);
				}
			}
		}
		int floors = floorNames.size();
		List<Object> chain = new ArrayList<Object>();
		// a parent counts only when it is the id of a row
		for (Object current = id; current != null && chain.size() <= ids.length; ) {
			chain.add(current);
			Object parent = parentById.get(text(current));
			current = parent != null && parentById.containsKey(text(parent)) ? parent : null;
		}
		Object[] values = new Object[floors];
		for (int i = 0; i < chain.size() && i < floors; i++) {
			values[i] = chain.get(chain.size() - 1 - i);
		}
		return values;
	}
}
