// Stand-in for the host platform: a data set that gives its rows as a DataModel.
package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

public interface TableData {

    /**
     * The rows; the calculator may be null.
     */
    DataModel createDataModel(Calculator calculator);
}
