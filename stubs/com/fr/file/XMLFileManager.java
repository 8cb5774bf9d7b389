// Stand-in for the host platform: a settings object stored as XML in <env>/resources/<fileName()>.
package com.fr.file;

import com.fr.base.FRContext;
import com.fr.stable.file.XMLFileManagerProvider;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class XMLFileManager implements XMLFileManagerProvider {

    public XMLFileManager() {
    }

    /**
     * Reads &lt;env&gt;/resources/&lt;fileName()&gt; into this object, starting at its root
     * element. False when the file is missing or cannot be read.
     */
    @Override
    public boolean readXMLFile() {
        File file = new File(new File(FRContext.getCurrentEnv().getPath(), "resources"), fileName());
        if (!file.isFile()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                new XMLableReader(in).readXMLObject(this);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            FRContext.getLogger().error("Cannot read " + file + ": " + e.getMessage(), e);
            return false;
        }
    }
}
