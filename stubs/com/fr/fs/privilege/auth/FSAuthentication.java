// Stand-in for the host platform: the login of a platform user, kept in the HTTP session.
package com.fr.fs.privilege.auth;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;

import java.io.Serializable;

public class FSAuthentication implements Serializable {

    private final User user;

    public FSAuthentication(User user) {
        this.user = user;
    }

    public User getUserInfo() {
        return user;
    }

    /**
     * The super manager.
     */
    public boolean isRoot() {
        return user.getId() == UserControl.getInstance().getSuperManagerID();
    }
}
