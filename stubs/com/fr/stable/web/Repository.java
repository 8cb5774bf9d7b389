// Stand-in for the host platform: the per-request context a report is written out in.
package com.fr.stable.web;

import com.fr.web.Browser;

public interface Repository {

    Browser getBrowser();
}
