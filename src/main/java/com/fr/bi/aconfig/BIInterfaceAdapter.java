package com.fr.bi.aconfig;

import com.fr.bi.data.tabledatapackage.BIDataSourceBasicCreater;
import com.fr.bi.data.tabledatapackage.BIDataSourceCreater;

/**
 * The pack manager and the data source creator that the module works with.
 */
public class BIInterfaceAdapter {

    public static BIBusiPackManagerInterface getBIBusiPackManager() {
        return BIBusiPackManager.getInstance();
    }

    public static BIDataSourceCreater getCreater() {
        return BIDataSourceBasicCreater.getInstance();
    }
}
