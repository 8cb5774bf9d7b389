// Stand-in for the host platform: the answer of a privilege check; a denial writes its own response.
package com.fr.privilege.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PrivilegeVote {

    boolean isPermitted();

    void action(HttpServletRequest req, HttpServletResponse res) throws Exception;
}
