/*
 * A ColumnKey built directly from a field definition; GeneratingTableIndexManager.getColumnKey
 * returns a new one on every call.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIAbstractFieldDefine;

public class DefineColumnKey extends ColumnKey {
    private static final long serialVersionUID = 351269331334948873L;
    public DefineColumnKey(BIAbstractFieldDefine define) {
        super(define);
    }
}
