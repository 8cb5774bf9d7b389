// Stand-in for the host platform: a directory node that opens a report template (.cpt/.frm/.form).
package com.fr.fs.schedule.entry;

import com.fr.json.JSONException;
import com.fr.web.platform.entry.Entry;

public class ReportletEntry extends Entry {

    public int getEntryType() {
        return 2;
    }

    public String getWebletPath() throws JSONException {
        return config.getString("path");
    }
}
