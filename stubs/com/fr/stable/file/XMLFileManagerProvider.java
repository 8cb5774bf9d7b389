// Stand-in for the host platform: a settings object kept in an XML file of the resource env.
package com.fr.stable.file;

import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

public interface XMLFileManagerProvider extends XMLReadable, XMLWriter {

    /** The file name under the env's resources folder. */
    String fileName();

    boolean readXMLFile();
}
