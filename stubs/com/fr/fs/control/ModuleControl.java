// Stand-in for the host platform: which platform modules a user may use (the super manager: all).
package com.fr.fs.control;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

public class ModuleControl {

    /**
     * The modules under the system configuration (1): 15 is the data sets.
     */
    private static final long[] CHILD_MODULES = {15L};
    private static final ModuleControl INSTANCE = new ModuleControl();

    private ModuleControl() {
    }

    public static ModuleControl getInstance() {
        return INSTANCE;
    }

    /**
     * The module with the child modules the user may use as "ChildNodes"; null when there are none.
     */
    public JSONObject getModuleNodeShowInfo(long moduleId, long userId) throws Exception {
        JSONArray children = new JSONArray();
        for (int i = 0; i < CHILD_MODULES.length; i++) {
            if (UserControl.getInstance().hasModulePrivilege(userId, CHILD_MODULES[i])) {
                children.put(new JSONObject().put("id", CHILD_MODULES[i]));
            }
        }
        return children.length() == 0 ? null : new JSONObject().put("id", moduleId).put("ChildNodes", children);
    }

    public boolean hasFSTitlePrivilege(long userId) {
        return isSuperManager(userId);
    }

    public boolean hasRegisterInfoModulePrivilege(long userId) {
        return isSuperManager(userId);
    }

    public boolean hasReportManagerModulePrivilege(long userId) {
        return isSuperManager(userId);
    }

    private static boolean isSuperManager(long userId) {
        return userId == UserControl.getInstance().getSuperManagerID();
    }
}
