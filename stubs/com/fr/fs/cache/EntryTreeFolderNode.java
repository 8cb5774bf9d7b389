// Stand-in for the host platform: a folder of the platform's directory, written as the portal's tree.
package com.fr.fs.cache;

import com.fr.fs.schedule.entry.FolderEntry;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.platform.entry.Entry;

import java.util.List;

public class EntryTreeFolderNode {

    private final long folderId;
    private final List<Entry> entries;

    public EntryTreeFolderNode(long folderId, List<Entry> entries) {
        this.folderId = folderId;
        this.entries = entries;
    }

    /**
     * The folder's entries as tree nodes, folders with their "ChildNodes"; every entry is shown to
     * every user.
     */
    public JSONArray createAllEntryJSONArray(long userId, boolean withChildren) throws Exception {
        JSONArray ja = new JSONArray();
        for (Entry e : entries) {
            if (e.getParentId() == folderId) {
                ja.put(createNodeJSON(e, entries));
            }
        }
        return ja;
    }

    public static JSONObject createNodeJSON(Entry e, List<Entry> all) throws Exception {
        JSONObject jo = e.createJSONConfig();
        jo.put("hasChildren", e instanceof FolderEntry);
        if (e instanceof FolderEntry) {
            jo.put("ChildNodes", new EntryTreeFolderNode(e.getId(), all).createAllEntryJSONArray(-1, true));
        }
        return jo;
    }
}
