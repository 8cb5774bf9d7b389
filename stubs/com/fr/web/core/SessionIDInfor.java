// Stand-in for the host platform: a report session kept by SessionDealWith under its id.
package com.fr.web.core;

import java.io.Serializable;
import java.util.Map;

public abstract class SessionIDInfor implements Serializable {

    protected String sessionID;
    protected String remoteAddress;
    protected Map parameterMap4Execute;
    long lastAccessTime = System.currentTimeMillis();

    protected SessionIDInfor() {
    }

    public Map getParameterMap4Execute() {
        return parameterMap4Execute;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void updateTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    public abstract void release();
}
