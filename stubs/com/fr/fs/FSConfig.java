// Stand-in for the host platform: the platform settings (default values) and its data store.
package com.fr.fs;

import com.fr.fs.control.dao.DAOControl;
import com.fr.fs.control.dao.hsqldb.HSQLDBDAOControl;

public class FSConfig {

    private static final FSConfig INSTANCE = new FSConfig();
    private final DAOControl control = new HSQLDBDAOControl();

    private FSConfig() {
    }

    public static FSConfig getInstance() {
        return INSTANCE;
    }

    public DAOControl getControl() {
        return control;
    }

    public String getHomePageURL() {
        return "";
    }

    /**
     * 0: the platform's own accounts.
     */
    public int getAuthenticateType() {
        return 0;
    }

    public boolean isGradeAuthority() {
        return false;
    }

    public boolean isEditReportAuthority() {
        return false;
    }

    public boolean isMobiledevbind() {
        return false;
    }
}
