// Stand-in for the host platform: an HTML element tree (attributes, styles, children, text) written as HTML.
package com.fr.stable.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tag implements Cloneable {

    private String name;
    private Map<String, String> attrs = new LinkedHashMap<String, String>();
    private Map<String, String> styles = new LinkedHashMap<String, String>();
    private List<Object> subs = new ArrayList<Object>();

    public Tag(String name) {
        this.name = name;
    }

    /**
     * Adds a CSS class to those the element already has.
     */
    public Tag cls(String cls) {
        String old = attrs.get("class");
        attrs.put("class", old == null ? cls : old + " " + cls);
        return this;
    }

    public Tag css(String key, String value) {
        styles.put(key, value);
        return this;
    }

    public String getCss(String key) {
        return styles.get(key);
    }

    public Tag attr(String key, String value) {
        attrs.put(key, value);
        return this;
    }

    public String getAttr(String key) {
        return attrs.get(key);
    }

    public Tag sub(Tag tag) {
        subs.add(tag);
        return this;
    }

    /**
     * Adds text content after the children added so far.
     */
    public Tag text(String text) {
        subs.add(text);
        return this;
    }

    /**
     * The live list of children; changes to it change the element.
     */
    @SuppressWarnings("rawtypes")
    public List getSubHtmlList() {
        return subs;
    }

    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        if (!styles.isEmpty()) {
            sb.append(" style=\"");
            for (Map.Entry<String, String> e : styles.entrySet()) {
                sb.append(escape(e.getKey())).append(':').append(escape(String.valueOf(e.getValue()))).append(';');
            }
            sb.append('"');
        }
        sb.append('>');
        for (Object sub : subs) {
            if (sub instanceof Tag) {
                ((Tag) sub).write(sb);
            } else if (sub != null) {
                sb.append(escape(sub.toString()));
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A deep copy: the children are copied too.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Tag cloned = (Tag) super.clone();
        cloned.attrs = new LinkedHashMap<String, String>(attrs);
        cloned.styles = new LinkedHashMap<String, String>(styles);
        cloned.subs = new ArrayList<Object>();
        for (Object sub : subs) {
            cloned.subs.add(sub instanceof Tag ? ((Tag) sub).clone() : sub);
        }
        return cloned;
    }

    @Override
    public String toString() {
        return toHtml();
    }
}
