// Stand-in for the host platform: the platform's votes: let through, or not logged in (sent to the sign-in page).
package com.fr.fs.privilege.base;

import com.fr.privilege.base.PrivilegeVote;
import com.fr.web.core.HostServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public enum FSPrivilegeVote implements PrivilegeVote {
    FS_PERMITTED, FS_AUTH_ERROR;

    public boolean isPermitted() {
        return this == FS_PERMITTED;
    }

    public void action(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (this == FS_AUTH_ERROR) {
            res.sendRedirect(HostServer.SERVLET_URL + "?op=fbi&cmd=signin");
        }
    }
}
