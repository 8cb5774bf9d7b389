// Stand-in for the host platform: which users each BI report is shared with, kept in <env>/resources/fs_bishares.ser.
package com.fr.fs.control.dao;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BISharedReportDAO {

    private static final String FILE = "fs_bishares.ser";
    private String loadedPath;
    private HashMap<Long, long[]> shares;

    public synchronized User[] findUsersByReportId(long reportId) {
        long[] ids = shares().get(reportId);
        List<User> users = new ArrayList<User>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            User user = UserControl.getInstance().getUser(ids[i]);
            if (user != null) {
                users.add(user);
            }
        }
        return users.toArray(new User[users.size()]);
    }

    public synchronized void resetSharedByReportIdAndUsers(long reportId, long[] userIds) {
        shares().put(reportId, userIds.clone());
        BIReportDAO.write(FILE, shares);
    }

    private HashMap<Long, long[]> shares() {
        if (!BIReportDAO.file(FILE).getPath().equals(loadedPath)) {
            shares = (HashMap<Long, long[]>) BIReportDAO.read(FILE, new HashMap<Long, long[]>());
            loadedPath = BIReportDAO.file(FILE).getPath();
        }
        return shares;
    }
}
