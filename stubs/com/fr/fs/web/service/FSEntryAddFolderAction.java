// Stand-in for the host platform: the check before an entry of the platform's directory is saved.
package com.fr.fs.web.service;

import com.fr.fs.control.ModuleControl;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.web.platform.entry.Entry;

public class FSEntryAddFolderAction {

    private FSEntryAddFolderAction() {
    }

    /**
     * Only a user of the report management module may save entries.
     */
    public static void checkSaveOrUpdateEntryPrivilege(Entry entry, long userId) throws Exception {
        if (!ModuleControl.getInstance().hasReportManagerModulePrivilege(userId)) {
            throw new NoPrivilegeException();
        }
    }
}
