/*
 * Column key that has only a field name and no table data.
 */
package com.fr.bi.cube.engine.store;

public class ColumnNameKey extends ColumnKey {

	private static final long serialVersionUID = -32115432002320292L;

	public ColumnNameKey(String fieldName){
        super(null,fieldName);
    }
}
