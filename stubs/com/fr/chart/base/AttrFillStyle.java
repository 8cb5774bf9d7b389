// Stand-in for the host platform's renderer: the fill colours of a chart colour scheme, written as JSON.
package com.fr.chart.base;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.awt.Color;

public class AttrFillStyle {
    private Color[] colors;

    public AttrFillStyle(Color[] colors) {
        this.colors = colors;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; colors != null && i < colors.length; i++) {
            ja.put(String.format("#%06x", colors[i].getRGB() & 0xffffff));
        }
        return new JSONObject().put("colors", ja);
    }
}
