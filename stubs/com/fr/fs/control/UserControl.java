// Stand-in for the host platform: the platform's accounts and roles, read from the settings file <env>/resources/fs_accounts.json.
package com.fr.fs.control;

import com.fr.base.FRContext;
import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings file, re-read when it changes:
 * {"users": [{"id": -999, "username": "admin", "password": "...", "realname": "...", "modules": [15]}, ...],
 *  "companyRoles": [{"id": 1, "name": "...", "users": [1, 2]}], "customRoles": [same form]}.
 * The super manager has the id -999 and every privilege; "modules" lists the platform modules
 * (15: data sets) another user may use.
 */
public class UserControl {

    public static final String ACCOUNTS_FILE = "fs_accounts.json";
    private static final UserControl INSTANCE = new UserControl();

    private String loadedPath;
    private long loadedTime;
    private List<User> users = new ArrayList<User>();
    Map<Long, Set<Long>> modules = new HashMap<Long, Set<Long>>();
    Map<Long, String> companyRoles = new HashMap<Long, String>();
    Map<Long, Set<Long>> companyRoleUsers = new HashMap<Long, Set<Long>>();
    Map<Long, String> customRoles = new HashMap<Long, String>();
    Map<Long, Set<Long>> customRoleUsers = new HashMap<Long, Set<Long>>();

    private UserControl() {
    }

    public static UserControl getInstance() {
        INSTANCE.load();
        return INSTANCE;
    }

    public long getSuperManagerID() {
        return -999L;
    }

    public List<User> findAllUser() {
        return new ArrayList<User>(users);
    }

    public User getUser(long id) {
        for (User user : users) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }

    public User getByUserName(String username) {
        for (User user : users) {
            if (user.getUsername().equals(username)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The platform keeps no login record of its own; the login itself lives in the HTTP session
     * (FSAuthenticationManager).
     */
    public void login(long userId) {
    }

    public boolean hasModulePrivilege(long userId, long moduleId) {
        return userId == getSuperManagerID() || (modules.containsKey(userId) && modules.get(userId).contains(moduleId));
    }

    /**
     * Only the super manager manages the directory.
     */
    public boolean hasEntryPrivilege(long userId, int entryType, long entryId) {
        return userId == getSuperManagerID();
    }

    /**
     * The super manager's BI reports are the system ones; the others' are in the report DAO.
     */
    public List<BIReportNode> getBIReportNodes(long userId) {
        if (userId == getSuperManagerID()) {
            return SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodes();
        }
        List<BIReportNode> nodes = new ArrayList<BIReportNode>();
        for (BIReportNode node : FSConfig.getInstance().getControl().getBIReportDAO().listAll()) {
            if (node.getUserId() == userId) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public List<BIReportNode> getBIReportNodesShared2UserId(long userId) {
        List<BIReportNode> nodes = new ArrayList<BIReportNode>();
        for (BIReportNode node : FSConfig.getInstance().getControl().getBIReportDAO().listAll()) {
            for (User user : FSConfig.getInstance().getControl().getBISharedReportDAO().findUsersByReportId(node.getId())) {
                if (user.getId() == userId) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    public JSONArray getFavoriteNodesInfo(long userId) throws Exception {
        return EntryControl.getInstance().getFavoriteNodesInfo(userId);
    }

    private synchronized void load() {
        File file = new File(FRContext.getCurrentEnv().getPath(), "resources" + File.separator + ACCOUNTS_FILE);
        if (file.getPath().equals(loadedPath) && file.lastModified() == loadedTime) {
            return;
        }
        List<User> users = new ArrayList<User>();
        Map<Long, Set<Long>> modules = new HashMap<Long, Set<Long>>();
        Map<Long, String> companyRoles = new HashMap<Long, String>();
        Map<Long, Set<Long>> companyRoleUsers = new HashMap<Long, Set<Long>>();
        Map<Long, String> customRoles = new HashMap<Long, String>();
        Map<Long, Set<Long>> customRoleUsers = new HashMap<Long, Set<Long>>();
        if (file.exists()) {
            try {
                JSONObject jo = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                JSONArray ja = jo.has("users") ? jo.getJSONArray("users") : new JSONArray();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject u = ja.getJSONObject(i);
                    String name = u.getString("username");
                    users.add(new User(u.getLong("id"), name, u.getString("password"), u.has("realname") ? u.getString("realname") : name));
                    modules.put(u.getLong("id"), ids(u, "modules"));
                }
                readRoles(jo, "companyRoles", companyRoles, companyRoleUsers);
                readRoles(jo, "customRoles", customRoles, customRoleUsers);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        this.users = users;
        this.modules = modules;
        this.companyRoles = companyRoles;
        this.companyRoleUsers = companyRoleUsers;
        this.customRoles = customRoles;
        this.customRoleUsers = customRoleUsers;
        loadedPath = file.getPath();
        loadedTime = file.lastModified();
    }

    private static void readRoles(JSONObject jo, String key, Map<Long, String> names, Map<Long, Set<Long>> members) throws Exception {
        JSONArray ja = jo.has(key) ? jo.getJSONArray(key) : new JSONArray();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject role = ja.getJSONObject(i);
            names.put(role.getLong("id"), role.getString("name"));
            members.put(role.getLong("id"), ids(role, "users"));
        }
    }

    private static Set<Long> ids(JSONObject jo, String key) throws Exception {
        Set<Long> ids = new HashSet<Long>();
        JSONArray ja = jo.has(key) ? jo.getJSONArray(key) : new JSONArray();
        for (int i = 0; i < ja.length(); i++) {
            ids.add(ja.getLong(i));
        }
        return ids;
    }
}
