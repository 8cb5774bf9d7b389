/*
 * Selects entries by position rather than by text. n comes from the JSON "value". Nodes pass by
 * their index among siblings, and rows pass by their order in the value map.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.json.JSONObject;

/**
 * 按顺序的前"value"个
 */
public class StringTOPNFilterValue extends StringFilterValue {

	protected int n;

	@Override
	public int getType() {
		return 8;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		n = jo.getInt("value");
	}

	@Override
	protected Object createValue() {
		return n;
	}

	@Override
	public boolean showNode(BIDimension dim, Node node) {
		Node parent = node.getParent();
		if (parent == null) {
			// A root node counts as the single entry at position 0, so it shows whenever n is
			// positive.
			return matchPosition(0, 1);
		}
		// indexOf gives -1 for a node missing from its parent's children, and matchPosition
		// rejects -1.
		return matchPosition(parent.getChilds().indexOf(node), parent.getChildLength());
	}

	protected boolean matchPosition(int position, int size) {
		return position >= 0 && position < n;
	}

	@Override
	protected boolean matchValue(String value) {
		// Always true so text never decides; showNode and matchEntry test position only.
		return true;
	}

	@Override
	protected boolean matchEntry(Object value, int position, int size) {
		return matchPosition(position, size);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + n;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && n == ((StringTOPNFilterValue) obj).n;
	}
}
