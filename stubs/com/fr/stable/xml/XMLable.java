// Stand-in for the host platform: an object that reads and writes itself as XML, and that can be
// serialized (the module's XMLable classes carry a serialVersionUID, and cross the cluster socket).
package com.fr.stable.xml;

public interface XMLable extends XMLReadable, XMLWriter, Cloneable, java.io.Serializable {
}
