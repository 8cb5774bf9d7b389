// Stand-in for the host platform: XML reader walking a document element by element for XMLReadable objects.
package com.fr.stable.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A cursor over the elements of a document. readXMLObject(r) on the current element E first calls
 * r.readXML with isAttr() true (tag and attributes of E), then once for each child element of E
 * not read yet, positioned on that child. A nested readXMLObject descends into the current
 * element, so called during E's attribute call it reads E's children itself.
 */
public class XMLableReader {

    private final Element root;
    private Element current;
    private boolean attr;
    private final Set<Element> childrenRead = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());

    /**
     * Parses the stream and stands on its root element.
     */
    public XMLableReader(InputStream in) throws Exception {
        this.root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        this.current = root;
    }

    public void readXMLObject(XMLReadable readable) {
        Element element = current;
        boolean wasAttr = attr;
        try {
            attr = true;
            readable.readXML(this);
            if (childrenRead.add(element)) {
                NodeList nodes = element.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        current = (Element) nodes.item(i);
                        attr = false;
                        readable.readXML(this);
                    }
                }
            }
        } finally {
            current = element;
            attr = wasAttr;
        }
    }

    public boolean isAttr() {
        return attr;
    }

    public boolean isChildNode() {
        return current != root;
    }

    public String getTagName() {
        return current.getTagName();
    }

    public String getAttrAsString(String name, String defaultValue) {
        return current.hasAttribute(name) ? current.getAttribute(name) : defaultValue;
    }

    public int getAttrAsInt(String name, int defaultValue) {
        try {
            return current.hasAttribute(name) ? Integer.parseInt(current.getAttribute(name).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getAttrAsLong(String name, long defaultValue) {
        try {
            return current.hasAttribute(name) ? Long.parseLong(current.getAttribute(name).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getAttrAsBoolean(String name, boolean defaultValue) {
        return current.hasAttribute(name) ? Boolean.valueOf(current.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * The text directly inside the current element, or null when it has none.
     */
    public String getElementValue() {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = current.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            short type = nodes.item(i).getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                sb.append(nodes.item(i).getNodeValue());
            }
        }
        String text = sb.toString().trim();
        return text.length() == 0 ? null : text;
    }
}
