// Stand-in for the host platform's renderer: the shapes of a named map for the map chart, written as JSON (the stand-in holds none).
package com.fr.chart.chartglyph;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class MapAttr {

    public JSONObject toJSONObject(String mapName) throws JSONException {
        return new JSONObject().put("name", mapName).put("areas", new JSONArray());
    }
}
