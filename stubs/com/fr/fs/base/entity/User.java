// Stand-in for the host platform: a platform account (from the accounts settings file).
package com.fr.fs.base.entity;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.io.Serializable;

public class User implements Serializable {

    private final long id;
    private final String username;
    private final String password;
    private final String realname;

    public User(long id, String username, String password, String realname) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.realname = realname;
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealname() {
        return realname;
    }

    /**
     * What the share dialogs list: id, user name and real name.
     */
    public JSONObject createJSON4Share() throws JSONException {
        return new JSONObject().put("id", id).put("username", username).put("realname", realname);
    }
}
