// Stand-in for the host platform: the resource env, a folder holding the settings files.
package com.fr.base;

import com.fr.stable.file.XMLFileManagerProvider;

public interface Env {

    /** The env's folder. */
    String getPath();

    /**
     * Writes the manager as XML to &lt;env&gt;/resources/&lt;fileName()&gt;.
     */
    boolean writeResource(XMLFileManagerProvider manager) throws Exception;
}
