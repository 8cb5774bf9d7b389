// Stand-in for the host platform: the server's map-chart data; the stand-in host has no maps.
package com.fr.base;

import com.fr.json.JSONObject;

public class MapXMLHelper {

    private static final MapXMLHelper INSTANCE = new MapXMLHelper();

    public static MapXMLHelper getInstance() {
        return INSTANCE;
    }

    public static String[] mapAllNames() {
        return new String[0];
    }

    /** The map of that name, or null. */
    public Object getMapAttr(String name) {
        return null;
    }

    /** Map names by category. */
    public JSONObject asJsonOfCategoriedMaps() throws Exception {
        return new JSONObject();
    }
}
