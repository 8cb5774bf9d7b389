/*
 * Column key with no table and no field; super(null) resolves to the ColumnKey copy-constructor
 * overload.
 */
package com.fr.bi.cube.engine.store;

/**
 * 空的KEY
 */
public class EmptyColumnKey extends ColumnKey{
    private static final long serialVersionUID = -7193975640841054179L;

    public EmptyColumnKey(){
        super(null);
    }

    @Override
    public boolean isSupperLargeGroup(){
        return false;
    }


}
