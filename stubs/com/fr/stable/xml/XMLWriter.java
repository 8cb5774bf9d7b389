// Stand-in for the host platform: an object that writes itself to an XMLPrintWriter.
package com.fr.stable.xml;

public interface XMLWriter {

    void writeXML(XMLPrintWriter writer);
}
