// Stand-in for the host platform: the company roles and their users, from the accounts settings file (UserControl).
package com.fr.fs.control;

import com.fr.fs.base.entity.CompanyRole;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CompanyRoleControl {

    private static final CompanyRoleControl INSTANCE = new CompanyRoleControl();

    private CompanyRoleControl() {
    }

    public static CompanyRoleControl getInstance() {
        return INSTANCE;
    }

    /**
     * The ids (Long) of the role's users; empty for an unknown role.
     */
    public Set<Long> getUsersID(long roleId) {
        Set<Long> users = UserControl.getInstance().companyRoleUsers.get(roleId);
        return users == null ? new HashSet<Long>() : new HashSet<Long>(users);
    }

    public Set<CompanyRole> getCompanyRoleSet(long userId) {
        UserControl control = UserControl.getInstance();
        Set<CompanyRole> roles = new HashSet<CompanyRole>();
        for (Map.Entry<Long, Set<Long>> e : control.companyRoleUsers.entrySet()) {
            if (e.getValue().contains(userId)) {
                roles.add(new CompanyRole(control.companyRoles.get(e.getKey())));
            }
        }
        return roles;
    }
}
