// Stand-in for the host platform: the platform's data store (BI reports, their sharing, users).
package com.fr.fs.control.dao;

public interface DAOControl {

    BIReportDAO getBIReportDAO();

    BISharedReportDAO getBISharedReportDAO();

    Object getUserDAO();
}
