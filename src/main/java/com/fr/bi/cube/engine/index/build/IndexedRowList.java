/*
 * Holds a list of rows together with the integer index it was stored under.
 */
package com.fr.bi.cube.engine.index.build;

import java.util.ArrayList;

public class IndexedRowList {
    private int index;
    private ArrayList rows;

    public IndexedRowList(int index, ArrayList rows){
        this.index = index;
        this.rows = rows;
    }

    public int getIndex() {
        return index;
    }

    public ArrayList getRows() {
        return rows;
    }
}
