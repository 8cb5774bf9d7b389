// Stand-in for the host platform: checks a user name and password against the platform's accounts.
package com.fr.fs.privilege.auth;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.privilege.authentication.UsernamePasswordAuthentication;

public class UserNamePassWordFSAuthenticationProvider {

    private static final UserNamePassWordFSAuthenticationProvider INSTANCE = new UserNamePassWordFSAuthenticationProvider();

    private UserNamePassWordFSAuthenticationProvider() {
    }

    public static UserNamePassWordFSAuthenticationProvider getInstance() {
        return INSTANCE;
    }

    public boolean authenticate(UsernamePasswordAuthentication authentication) {
        User user = UserControl.getInstance().getByUserName(authentication.getUsername());
        return user != null && authentication.getPassword() != null && authentication.getPassword().equals(user.getPassword());
    }
}
