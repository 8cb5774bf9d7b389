// Stand-in for the host platform: JSON object (parse, build, write), keys kept in insertion order.
package com.fr.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub has no public NULL constant and no opt getters such as optString, unlike the platform
 * class. A null read from text is held as JSONTokener.NULL, so has() is true for that key and
 * get() returns the marker.
 */
public class JSONObject {

    final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public JSONObject(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        tokener.readObject(map);
        tokener.end();
    }

    public Object get(String key) throws JSONException {
        Object value = key == null ? null : map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return value;
    }

    public boolean getBoolean(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Boolean.");
    }

    public double getDouble(String key) throws JSONException {
        return toNumber(get(key), key).doubleValue();
    }

    public int getInt(String key) throws JSONException {
        return toNumber(get(key), key).intValue();
    }

    public long getLong(String key) throws JSONException {
        return toNumber(get(key), key).longValue();
    }

    public String getString(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof Number) {
            return JSONTokener.numberToString((Number) value);
        }
        return value.toString();
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            return new JSONArray((String) value);
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONArray.");
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return new JSONObject((String) value);
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONObject.");
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /**
     * The keys in insertion order, or null when there are none.
     */
    public JSONArray names() {
        if (map.isEmpty()) {
            return null;
        }
        JSONArray ja = new JSONArray();
        for (String key : map.keySet()) {
            ja.put(key);
        }
        return ja;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    /**
     * A null value removes the key. Collections and arrays are stored as JSONArray, maps as
     * JSONObject.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, JSONTokener.wrap(value));
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            JSONTokener.quote(sb, e.getKey());
            sb.append(':');
            JSONTokener.write(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder();
        JSONTokener.quote(sb, String.valueOf(s));
        return sb.toString();
    }

    static Number toNumber(Object value, Object where) throws JSONException {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    return Long.valueOf(s);
                }
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                // falls through to the error below
            }
        }
        throw new JSONException("JSON value [" + where + "] is not a number: " + value);
    }
}
