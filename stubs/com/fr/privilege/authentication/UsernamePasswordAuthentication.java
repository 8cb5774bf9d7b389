// Stand-in for the host platform: a user name and password to authenticate.
package com.fr.privilege.authentication;

public class UsernamePasswordAuthentication {

    private final String username;
    private final String password;

    public UsernamePasswordAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
