// Stand-in for the host platform: the platform's directory and favourites, kept in <env>/resources/fs_entries.json.
package com.fr.fs.control;

import com.fr.base.FRContext;
import com.fr.fs.cache.EntryTreeFolderNode;
import com.fr.fs.schedule.entry.FolderEntry;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.platform.entry.BIReportEntry;
import com.fr.web.platform.entry.Entry;
import com.fr.web.platform.entry.URLEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The file holds {"entries": [entry JSON with id, type, parentId...], "favorites": [{"id", "userId",
 * "type", "entryId"}]}.
 */
public class EntryControl {

    private static final EntryControl INSTANCE = new EntryControl();
    private String loadedPath;
    private Map<String, Entry> entries;
    private JSONArray favorites;

    private EntryControl() {
    }

    public static EntryControl getInstance() {
        return INSTANCE;
    }

    public synchronized Entry getEntry(int type, long id) throws Exception {
        return entries().get(type + ":" + id);
    }

    /**
     * A new entry (id -1) gets the next free id.
     */
    public synchronized void saveOrUpdateEntry(Entry entry) throws Exception {
        Map<String, Entry> all = entries();
        if (entry.getId() < 0) {
            long max = 0;
            for (Entry e : all.values()) {
                max = Math.max(max, e.getId());
            }
            entry.setId(max + 1);
        }
        all.put(entry.getEntryType() + ":" + entry.getId(), entry);
        save();
    }

    /**
     * A folder goes with all it holds.
     */
    public synchronized void deleteEntry(int type, long id) throws Exception {
        Map<String, Entry> all = entries();
        all.remove(type + ":" + id);
        if (type == 0) {
            for (Entry e : new ArrayList<Entry>(all.values())) {
                if (e.getParentId() == id && all.containsKey(e.getEntryType() + ":" + e.getId())) {
                    deleteEntry(e.getEntryType(), e.getId());
                }
            }
        }
        save();
    }

    /**
     * -1 is the root folder; null when there is no such folder.
     */
    public synchronized EntryTreeFolderNode getFolderNode(long id) throws Exception {
        if (id != -1 && !entries().containsKey("0:" + id)) {
            return null;
        }
        return new EntryTreeFolderNode(id, new ArrayList<Entry>(entries().values()));
    }

    /**
     * The user's favourites: [{"id": favourite id, "entry": the entry's tree node}].
     */
    synchronized JSONArray getFavoriteNodesInfo(long userId) throws Exception {
        entries();
        JSONArray result = new JSONArray();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject fav = favorites.getJSONObject(i);
            Entry entry = entries.get(fav.getInt("type") + ":" + fav.getLong("entryId"));
            if (fav.getLong("userId") == userId && entry != null) {
                result.put(new JSONObject().put("id", fav.getLong("id")).put("entry", EntryTreeFolderNode.createNodeJSON(entry, new ArrayList<Entry>(entries.values()))));
            }
        }
        return result;
    }

    private Map<String, Entry> entries() throws Exception {
        File file = file();
        if (!file.getPath().equals(loadedPath)) {
            entries = new LinkedHashMap<String, Entry>();
            favorites = new JSONArray();
            if (file.exists()) {
                JSONObject jo = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                JSONArray ja = jo.has("entries") ? jo.getJSONArray("entries") : new JSONArray();
                for (int i = 0; i < ja.length(); i++) {
                    Entry entry = createEntry(ja.getJSONObject(i).getInt("type"));
                    entry.parseJSON(ja.getJSONObject(i));
                    entries.put(entry.getEntryType() + ":" + entry.getId(), entry);
                }
                if (jo.has("favorites")) {
                    favorites = jo.getJSONArray("favorites");
                }
            }
            loadedPath = file.getPath();
        }
        return entries;
    }

    private void save() throws Exception {
        JSONArray ja = new JSONArray();
        for (Entry e : entries.values()) {
            ja.put(e.createJSONConfig().put("id", e.getId()));
        }
        File file = file();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("entries", ja).put("favorites", favorites).toString().getBytes("UTF-8"));
    }

    private static File file() {
        return new File(FRContext.getCurrentEnv().getPath(), "resources" + File.separator + "fs_entries.json");
    }

    private static Entry createEntry(int type) {
        switch (type) {
            case 0:
                return new FolderEntry();
            case 2:
                return new ReportletEntry();
            case 7:
                return new BIReportEntry();
            default:
                return new URLEntry();
        }
    }
}
