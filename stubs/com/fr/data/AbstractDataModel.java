// Stand-in for the host platform: base of a DataModel, with hasRow and release given.
package com.fr.data;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;

public abstract class AbstractDataModel implements DataModel {

    public AbstractDataModel() {
    }

    public boolean hasRow(int row) throws TableDataException {
        return row >= 0 && row < getRowCount();
    }

    public void release() throws Exception {
    }
}
