// Stand-in for the host platform: the super manager's BI reports, kept in <env>/resources/fs_sys_bireports.ser.
package com.fr.fs.control.systemmanager;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.control.dao.BIReportDAO;

import java.util.List;

public class SystemManagerFavoriteAndADHOC {

    private static final SystemManagerFavoriteAndADHOC INSTANCE = new SystemManagerFavoriteAndADHOC();
    private final BIReportDAO dao = new BIReportDAO("fs_sys_bireports.ser");

    private SystemManagerFavoriteAndADHOC() {
    }

    public static SystemManagerFavoriteAndADHOC getInstance() {
        return INSTANCE;
    }

    public BIReportNode findSysBIReportNodeById(long id) {
        return dao.findByID(id);
    }

    public List<BIReportNode> findSysBIReportNodes() {
        return dao.listAll();
    }

    public void saveOrUpdateBINode(BIReportNode node) {
        dao.saveOrUpdate(node);
    }

    public void deleteSysBIReportNodeById(long id) {
        dao.deleteByID(id);
    }
}
