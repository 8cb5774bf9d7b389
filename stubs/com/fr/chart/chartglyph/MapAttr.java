// Stand-in for the host platform's renderer: the shapes of a named map for the map chart, written as JSON (as its map file holds them).
package com.fr.chart.chartglyph;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class MapAttr {

    private final JSONObject map;

    public MapAttr(JSONObject map) {
        this.map = map;
    }

    public JSONObject toJSONObject(String mapName) throws JSONException {
        return new JSONObject(map.toString()).put("name", mapName);
    }
}
