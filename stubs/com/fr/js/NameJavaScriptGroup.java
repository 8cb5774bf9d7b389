// Stand-in for the host platform: the hyperlinks of a report cell.
package com.fr.js;

public class NameJavaScriptGroup {

    private WebHyperlink hyperlink;

    public NameJavaScriptGroup(WebHyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }
}
