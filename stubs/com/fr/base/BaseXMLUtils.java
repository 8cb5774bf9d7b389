// Stand-in for the host platform: reads an XML stream into an XMLReadable.
package com.fr.base;

import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.InputStream;

public class BaseXMLUtils {

    /**
     * Reads the document from its root element into target, closes the stream and returns
     * target.
     */
    public static XMLReadable readXMLFile(InputStream in, XMLReadable target) throws Exception {
        try {
            new XMLableReader(in).readXMLObject(target);
        } finally {
            in.close();
        }
        return target;
    }
}
