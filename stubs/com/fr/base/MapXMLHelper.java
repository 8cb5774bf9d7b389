// Stand-in for the host platform: the server's map-chart data, read from <env>/resources/maps: a folder a category, a file <map name>.json a map.
package com.fr.base;

import com.fr.chart.chartglyph.MapAttr;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapXMLHelper {

    private static final MapXMLHelper INSTANCE = new MapXMLHelper();

    public static MapXMLHelper getInstance() {
        return INSTANCE;
    }

    public static String[] mapAllNames() {
        List<String> names = new ArrayList<String>();
        for (File category : categories()) {
            names.addAll(mapNames(category));
        }
        return names.toArray(new String[names.size()]);
    }

    /** The map of that name, or null. */
    public Object getMapAttr(String name) throws Exception {
        for (File category : categories()) {
            File file = new File(category, name + ".json");
            if (file.isFile()) {
                return new MapAttr(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
            }
        }
        return null;
    }

    /** Map names by category. */
    public JSONObject asJsonOfCategoriedMaps() throws Exception {
        JSONObject jo = new JSONObject();
        for (File category : categories()) {
            jo.put(category.getName(), new JSONArray(mapNames(category)));
        }
        return jo;
    }

    private static List<File> categories() {
        List<File> list = new ArrayList<File>();
        for (File f : sorted(new File(FRContext.getCurrentEnv().getPath(), "resources" + File.separator + "maps"))) {
            if (f.isDirectory()) {
                list.add(f);
            }
        }
        return list;
    }

    private static List<String> mapNames(File category) {
        List<String> list = new ArrayList<String>();
        for (File f : sorted(category)) {
            if (f.isFile() && f.getName().endsWith(".json")) {
                list.add(f.getName().substring(0, f.getName().length() - ".json".length()));
            }
        }
        return list;
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }
}
