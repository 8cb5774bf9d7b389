// Stand-in for the host platform: an object that reads and writes itself as XML.
package com.fr.stable.xml;

public interface XMLable extends XMLReadable, XMLWriter, Cloneable {
}
