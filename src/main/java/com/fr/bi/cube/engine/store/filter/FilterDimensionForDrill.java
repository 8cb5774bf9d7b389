package com.fr.bi.cube.engine.store.filter;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The dimension values a drill or link came from. widget_value is an array of objects, each
 * either {"name": dimension, "value": value} or {dimension: value, ...}.
 */
public class FilterDimensionForDrill {

    private Map dimensionMap;

    public FilterDimensionForDrill() {
    }

    public void parseJSON(JSONObject jo) throws Exception {
        Map map = new HashMap();
        Object value = jo.has("widget_value") ? jo.get("widget_value") : null;
        if (value instanceof JSONArray) {
            JSONArray ja = (JSONArray) value;
            for (int i = 0; i < ja.length(); i++) {
                if (ja.get(i) instanceof JSONObject) {
                    putValues(map, ja.getJSONObject(i));
                }
            }
        } else if (value instanceof JSONObject) {
            putValues(map, (JSONObject) value);
        }
        dimensionMap = map.isEmpty() ? null : map;
    }

    private static void putValues(Map map, JSONObject jo) throws Exception {
        if (jo.has("name") && jo.has("value")) {
            map.put(jo.getString("name"), jo.get("value"));
            return;
        }
        JSONArray names = jo.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            map.put(name, jo.get(name));
        }
    }

    /**
     * Dimension name to drilled value; null when there is nothing to link by.
     */
    public Map getDimensionMap() {
        return dimensionMap;
    }
}
