// Stand-in for the host platform: streaming XML writer (tags, attributes, text), every call chained.
package com.fr.stable.xml;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Attributes go right after startTAG, before any child or text. A null attribute value is
 * skipped.
 */
public class XMLPrintWriter {

    private final PrintWriter out;
    private final List<String> tags = new ArrayList<String>();
    /** The last started tag still waits for its '>' */
    private boolean open = false;
    /** The current element has child elements (its end tag goes on a line of its own) */
    private boolean hasChildren = false;

    public XMLPrintWriter(Writer writer) {
        this.out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    private void closeOpen() {
        if (open) {
            out.print('>');
            open = false;
        }
    }

    private void indent() {
        out.print('\n');
        for (int i = 0; i < tags.size(); i++) {
            out.print('\t');
        }
    }

    public XMLPrintWriter startTAG(String tag) {
        closeOpen();
        indent();
        out.print('<');
        out.print(tag);
        tags.add(tag);
        open = true;
        hasChildren = false;
        return this;
    }

    public XMLPrintWriter attr(String name, String value) {
        if (value != null) {
            out.print(' ');
            out.print(name);
            out.print("=\"");
            out.print(escape(value, true));
            out.print('"');
        }
        return this;
    }

    public XMLPrintWriter attr(String name, int value) {
        return attr(name, String.valueOf(value));
    }

    public XMLPrintWriter attr(String name, long value) {
        return attr(name, String.valueOf(value));
    }

    public XMLPrintWriter attr(String name, boolean value) {
        return attr(name, String.valueOf(value));
    }

    public XMLPrintWriter attr(String name, double value) {
        return attr(name, String.valueOf(value));
    }

    /**
     * Text content of the current element.
     */
    public XMLPrintWriter textNode(String text) {
        closeOpen();
        if (text != null) {
            out.print(escape(text, false));
        }
        return this;
    }

    public XMLPrintWriter end() {
        String tag = tags.remove(tags.size() - 1);
        if (open) {
            out.print("/>");
            open = false;
        } else {
            if (hasChildren) {
                indent();
            }
            out.print("</");
            out.print(tag);
            out.print('>');
        }
        hasChildren = true;
        return this;
    }

    public void flush() {
        out.flush();
    }

    public void close() {
        out.print('\n');
        out.close();
    }

    private static String escape(String s, boolean inAttr) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(inAttr ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(inAttr ? "&#10;" : "\n");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(inAttr ? "&#9;" : "\t");
                    break;
                default:
                    // characters XML 1.0 cannot hold are left out
                    if (c >= ' ' && c != '\uFFFE' && c != '\uFFFF') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
