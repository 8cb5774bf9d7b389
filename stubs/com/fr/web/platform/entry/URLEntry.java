// Stand-in for the host platform: a directory node that links to a URL.
package com.fr.web.platform.entry;

public class URLEntry extends Entry {

    public int getEntryType() {
        return 1;
    }
}
