// Stand-in for the host platform: the custom roles and their users, from the accounts settings file (UserControl).
package com.fr.fs.control;

import com.fr.fs.base.entity.CustomRole;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomRoleControl {

    private static final CustomRoleControl INSTANCE = new CustomRoleControl();

    private CustomRoleControl() {
    }

    public static CustomRoleControl getInstance() {
        return INSTANCE;
    }

    /**
     * The ids (Long) of the role's users; empty for an unknown role.
     */
    public Set<Long> getUsersID(long roleId) {
        Set<Long> users = UserControl.getInstance().customRoleUsers.get(roleId);
        return users == null ? new HashSet<Long>() : new HashSet<Long>(users);
    }

    public Set<CustomRole> getCustomRoleSet(long userId) {
        UserControl control = UserControl.getInstance();
        Set<CustomRole> roles = new HashSet<CustomRole>();
        for (Map.Entry<Long, Set<Long>> e : control.customRoleUsers.entrySet()) {
            if (e.getValue().contains(userId)) {
                roles.add(new CustomRole(control.customRoles.get(e.getKey())));
            }
        }
        return roles;
    }
}
