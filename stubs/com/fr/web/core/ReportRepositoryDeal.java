// Stand-in for the host platform: the request, session and resolution a report is written out with.
package com.fr.web.core;

import com.fr.stable.web.Repository;
import com.fr.web.Browser;

import javax.servlet.http.HttpServletRequest;

public class ReportRepositoryDeal implements Repository {

    private final HttpServletRequest req;

    public ReportRepositoryDeal(HttpServletRequest req, ReportSession session, int resolution) {
        this.req = req;
    }

    public Browser getBrowser() {
        return Browser.resolve(req);
    }
}
