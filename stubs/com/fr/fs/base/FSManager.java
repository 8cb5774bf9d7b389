// Stand-in for the host platform: the platform's keeper, which lets logged-in users through.
package com.fr.fs.base;

import com.fr.fs.privilege.auth.FSAuthentication;
import com.fr.fs.privilege.base.FSPrivilegeVote;
import com.fr.privilege.base.PrivilegeVote;

public class FSManager {

    private static final FSManager KEEPER = new FSManager();

    private FSManager() {
    }

    public static FSManager getFSKeeper() {
        return KEEPER;
    }

    public PrivilegeVote access(FSAuthentication authentication) {
        return authentication == null ? FSPrivilegeVote.FS_AUTH_ERROR : FSPrivilegeVote.FS_PERMITTED;
    }
}
