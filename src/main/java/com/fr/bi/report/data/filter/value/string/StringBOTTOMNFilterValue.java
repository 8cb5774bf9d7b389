/*
 * Keeps the last n entries by position, reusing the top-N parsing and node handling.
 */
package com.fr.bi.report.data.filter.value.string;

/**
 * 按顺序的后"value"个
 */
public class StringBOTTOMNFilterValue extends StringTOPNFilterValue {

	@Override
	public int getType() {
		return 9;
	}

	@Override
	protected boolean matchPosition(int position, int size) {
		// Example: size 10 and n 3 pass positions 7 to 9; if n exceeds size, every found position
		// passes.
		return position >= 0 && position >= size - n;
	}
}
