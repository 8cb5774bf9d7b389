// Stand-in for the host platform: JSON array (parse, build, write).
package com.fr.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {

    final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    public JSONArray(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        tokener.readArray(list);
        tokener.end();
    }

    public JSONArray(Collection<?> collection) {
        if (collection != null) {
            for (Object o : collection) {
                put(o);
            }
        }
    }

    public Object get(int index) throws JSONException {
        Object value = index >= 0 && index < list.size() ? list.get(index) : null;
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            return new JSONArray((String) value);
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return new JSONObject((String) value);
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public long getLong(int index) throws JSONException {
        return JSONObject.toNumber(get(index), Integer.valueOf(index)).longValue();
    }

    public String getString(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof Number) {
            return JSONTokener.numberToString((Number) value);
        }
        return value.toString();
    }

    public int length() {
        return list.size();
    }

    /**
     * Collections and arrays are added as JSONArray, maps as JSONObject, null as a JSON null.
     */
    public JSONArray put(Object value) {
        // Null is stored as the package-private JSONTokener.NULL. Unlike the platform's JSON
        // classes, this stub has no public JSONObject.NULL for callers to compare a stored null
        // with.
        list.add(value == null ? JSONTokener.NULL : JSONTokener.wrap(value));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JSONTokener.write(sb, list.get(i));
        }
        return sb.append(']').toString();
    }
}
