// Stand-in for the host platform: bytes stored as Base64 text of an XML element.
package com.fr.general.xml;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.Base64;

public class GeneralXMLTools {

    /**
     * The bytes held as text by the reader's current element, or null when there are none.
     */
    public static byte[] readByteArray(XMLableReader reader) {
        String text = reader.getElementValue();
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void writeByteArray(XMLPrintWriter writer, byte[] bytes) {
        if (bytes != null) {
            writer.textNode(Base64.getEncoder().encodeToString(bytes));
        }
    }
}
