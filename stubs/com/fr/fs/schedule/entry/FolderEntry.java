// Stand-in for the host platform: a folder of the platform's directory.
package com.fr.fs.schedule.entry;

import com.fr.web.platform.entry.Entry;

public class FolderEntry extends Entry {

    public int getEntryType() {
        return 0;
    }
}
