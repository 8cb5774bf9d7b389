// Stand-in for the host platform: a directory node that opens a saved BI report.
package com.fr.web.platform.entry;

import com.fr.json.JSONException;

public class BIReportEntry extends Entry {

    public int getEntryType() {
        return 7;
    }

    public long getReportId() throws JSONException {
        return config.getLong("reportId");
    }
}
