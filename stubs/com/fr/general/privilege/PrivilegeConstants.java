// Stand-in for the host platform: names of the user and role of a visitor not logged in.
package com.fr.general.privilege;

public interface PrivilegeConstants {

    String USER_UNLOGIN = "unlogin";

    String ROLE_UNKNOWN = "unknown";
}
