// Stand-in for the host platform: a hyperlink of a report cell to a web address.
package com.fr.js;

import com.fr.stable.ParameterProvider;

public class WebHyperlink {

    private String url;
    private ParameterProvider[] parameters;
    private boolean extendParameters;

    public WebHyperlink(String url) {
        this.url = url;
    }

    public void setParameters(ParameterProvider[] parameters) {
        this.parameters = parameters;
    }

    public void setExtendParameters(boolean extendParameters) {
        this.extendParameters = extendParameters;
    }
}
