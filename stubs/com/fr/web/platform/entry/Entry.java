// Stand-in for the host platform: a node of the platform's directory (folder, report, BI report, link), kept as its JSON.
package com.fr.web.platform.entry;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public abstract class Entry {

    protected JSONObject config = new JSONObject();
    private long id = -1;

    /**
     * 0 folder, 1 link, 2 report, 7 BI report.
     */
    public abstract int getEntryType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The folder the entry sits in, -1 for the root.
     */
    public long getParentId() throws JSONException {
        return config.has("parentId") ? config.getLong("parentId") : -1;
    }

    public void parseJSON(JSONObject jo) throws JSONException {
        config = new JSONObject(jo.toString());
        config.remove("type");
        id = config.has("id") ? config.getLong("id") : -1;
    }

    /**
     * The id is the one the portal's tree shows: the entry type followed by the entry id.
     */
    public JSONObject createJSONConfig() throws JSONException {
        return new JSONObject(config.toString()).put("id", getEntryType() + "" + id).put("type", getEntryType());
    }
}
