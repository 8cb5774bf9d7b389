// Stand-in for the host platform: lenient JSON text parser and writer used by JSONObject and JSONArray.
package com.fr.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Reads JSON text. Lenient: single-quoted or unquoted strings and keys, ';' between members,
 * '=' or '=>' after keys and a trailing comma are accepted.
 */
class JSONTokener {

    /** The value of a JSON null read from text. */
    static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    private final String text;
    private int pos;

    JSONTokener(String text) {
        this.text = text == null ? "" : text;
    }

    private JSONException error(String message) {
        return new JSONException(message + " at " + pos + " in " + text);
    }

    private char next() {
        return pos < text.length() ? text.charAt(pos++) : 0;
    }

    char nextClean() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '*') {
                int end = text.indexOf("*/", pos + 2);
                pos = end < 0 ? text.length() : end + 2;
            } else if (c <= ' ') {
                pos++;
            } else {
                return text.charAt(pos++);
            }
        }
        return 0;
    }

    private void back() {
        if (pos > 0) {
            pos--;
        }
    }

    void end() throws JSONException {
        if (nextClean() != 0) {
            back();
            throw error("Unexpected text");
        }
    }

    void readObject(Map<String, Object> map) throws JSONException {
        if (nextClean() != '{') {
            back();
            throw error("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = nextClean();
            if (c == 0) {
                throw error("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                return;
            }
            back();
            Object key = nextValue();
            if (key instanceof JSONObject || key instanceof JSONArray) {
                throw error("Bad key");
            }
            c = nextClean();
            if (c == '=') {
                if (next() != '>') {
                    back();
                }
            } else if (c != ':') {
                throw error("Expected ':' after a key");
            }
            map.put(String.valueOf(key), nextValue());
            c = nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',' && c != ';') {
                throw error("Expected ',' or '}'");
            }
        }
    }

    void readArray(java.util.List<Object> list) throws JSONException {
        if (nextClean() != '[') {
            back();
            throw error("A JSONArray text must begin with '['");
        }
        while (true) {
            char c = nextClean();
            if (c == 0) {
                throw error("A JSONArray text must end with ']'");
            }
            if (c == ']') {
                return;
            }
            if (c == ',') {
                list.add(NULL);
                continue;
            }
            back();
            list.add(nextValue());
            c = nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',' && c != ';') {
                throw error("Expected ',' or ']'");
            }
        }
    }

    Object nextValue() throws JSONException {
        char c = nextClean();
        if (c == '"' || c == '\'') {
            return readString(c);
        }
        if (c == '{') {
            back();
            JSONObject jo = new JSONObject();
            readObject(jo.map);
            return jo;
        }
        if (c == '[') {
            back();
            JSONArray ja = new JSONArray();
            readArray(ja.list);
            return ja;
        }
        StringBuilder sb = new StringBuilder();
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        if (c != 0) {
            back();
        }
        String s = sb.toString().trim();
        if (s.length() == 0) {
            throw error("Missing value");
        }
        return stringToValue(s);
    }

    private String readString(char quote) throws JSONException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char c = next();
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = next();
            switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Bad unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("Bad unicode escape");
                    }
                    pos += 4;
                    break;
                default:
                    sb.append(c);
            }
        }
    }

    /** An unquoted token: true, false, null, a number, else the text itself. */
    static Object stringToValue(String s) {
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(s)) {
            return NULL;
        }
        char c = s.charAt(0);
        if ((c >= '0' && c <= '9') || c == '-' || c == '.') {
            try {
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    long l = Long.parseLong(s);
                    if (l == (int) l) {
                        return Integer.valueOf((int) l);
                    }
                    return Long.valueOf(l);
                }
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    /** Turns collections, arrays and maps into JSON values; other values are kept. */
    static Object wrap(Object value) {
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value instanceof Map) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    jo.map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            }
            return jo;
        }
        if (value != null && value.getClass().isArray()) {
            JSONArray ja = new JSONArray();
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                ja.put(Array.get(value, i));
            }
            return ja;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    static void write(StringBuilder sb, Object value) {
        if (value == null || value == NULL) {
            sb.append("null");
        } else if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
            sb.append(value.toString());
        } else if (value instanceof Number) {
            sb.append(numberToString((Number) value));
        } else {
            quote(sb, value.toString());
        }
    }

    static String numberToString(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            // NaN and infinite doubles are written as null here. The platform's JSONObject instead
            // refuses them with a JSONException when they are put.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return "null";
            }
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return n instanceof Float ? n.toString() : Double.toString(d);
        }
        if (n instanceof BigDecimal) {
            return ((BigDecimal) n).toPlainString();
        }
        return n.toString();
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (prev == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ' || (c >= '\u2028' && c <= '\u2029')) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
                    } else {
                        sb.append(c);
                    }
            }
            prev = c;
        }
        sb.append('"');
    }
}
