// Stand-in for the host platform: an object that reads itself from an XMLableReader.
package com.fr.stable.xml;

public interface XMLReadable {

    void readXML(XMLableReader reader);
}
