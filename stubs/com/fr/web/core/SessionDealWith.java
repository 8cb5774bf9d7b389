// Stand-in for the host platform: keeps the report sessions by id (create, look up, keep alive, close, time out).
package com.fr.web.core;

import com.fr.stable.StableUtils;
import com.fr.stable.web.Weblet;
import com.fr.web.utils.WebUtils;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionDealWith {

    /**
     * Idle time after which a session is closed: system property bi.session.timeout, in seconds.
     */
    private static final long TIMEOUT = Long.getLong("bi.session.timeout", 1800L).longValue() * 1000L;
    private static final Map<String, SessionIDInfor> SESSIONS = new ConcurrentHashMap<String, SessionIDInfor>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionDealWith() {
    }

    /**
     * Has the weblet build a session, registers it and returns its new id (null if none was built).
     */
    public static String generateSessionID(HttpServletRequest req, HttpServletResponse res, Weblet weblet) throws Exception {
        closeTimedOut();
        SessionIDInfor info = weblet.createSessionIDInfor(req, req.getRemoteAddr(), WebUtils.parameters4SessionIDInfor(req));
        if (info == null) {
            return null;
        }
        String id;
        do {
            id = String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
        } while (SESSIONS.putIfAbsent(id, info) != null);
        info.sessionID = id;
        info.updateTime();
        return id;
    }

    /**
     * Unregistered (no licence): the registration prompt is shown instead of a new session.
     */
    public static boolean generateSessionID_isPromptRegisted(HttpServletRequest req) {
        return StableUtils.getBytes() == null;
    }

    public static SessionIDInfor getSessionIDInfor(String id) {
        SessionIDInfor info = id == null ? null : SESSIONS.get(id);
        if (info != null && System.currentTimeMillis() - info.lastAccessTime > TIMEOUT) {
            closeSession(id);
            return null;
        }
        return info;
    }

    public static boolean hasSessionID(String id) {
        return getSessionIDInfor(id) != null;
    }

    public static void updateSessionID(String id) {
        SessionIDInfor info = getSessionIDInfor(id);
        if (info != null) {
            info.updateTime();
        }
    }

    public static void closeSession(String id) {
        SessionIDInfor info = id == null ? null : SESSIONS.remove(id);
        if (info != null) {
            info.release();
        }
    }

    private static void closeTimedOut() {
        for (Iterator<String> it = SESSIONS.keySet().iterator(); it.hasNext(); ) {
            getSessionIDInfor(it.next());
        }
    }
}
