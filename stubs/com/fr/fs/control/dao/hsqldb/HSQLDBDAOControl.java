// Stand-in for the host platform: the platform's own data store (here files in the env, not a database).
package com.fr.fs.control.dao.hsqldb;

import com.fr.fs.control.UserControl;
import com.fr.fs.control.dao.BIReportDAO;
import com.fr.fs.control.dao.BISharedReportDAO;
import com.fr.fs.control.dao.DAOControl;

public class HSQLDBDAOControl implements DAOControl {

    private final BIReportDAO reportDAO = new BIReportDAO("fs_bireports.ser");
    private final BISharedReportDAO sharedReportDAO = new BISharedReportDAO();

    public BIReportDAO getBIReportDAO() {
        return reportDAO;
    }

    public BISharedReportDAO getBISharedReportDAO() {
        return sharedReportDAO;
    }

    public Object getUserDAO() {
        return UserControl.getInstance();
    }
}
