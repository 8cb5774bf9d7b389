/*
 * Implements HttpSession, HttpServletRequest and HttpServletResponse as JDK dynamic proxies backed
 * by plain maps and a StringWriter, and writes an env folder with an accounts file. A test first
 * calls useEnv, which sets the JVM-wide bi.env property. It then gets a session from login, which
 * runs the portal's login command on a request carrying that session. Later requests built with
 * that session share its attribute map, so whatever login stored there carries through. Each
 * handler answers only the methods it names and returns null from every other method.
 */
package com.fr.bi.web;

import com.fr.bi.web.actions2.LoginAction;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests, responses and HTTP sessions for calling services and commands in tests, and a temp env
 * with platform accounts: admin (-999, password "admin") and anna (1, password "anna").
 */
public class WebRequests {

    public static void useEnv(File folder) throws Exception {
        File resources = new File(folder, "resources");
        // Reusing a folder works: mkdirs does nothing on an existing folder and Files.write
        // replaces the file.
        resources.mkdirs();
        Files.write(new File(resources, "fs_accounts.json").toPath(), ("{\"users\":[{\"id\":-999,\"username\":\"admin\",\"password\":\"admin\"},"
                + "{\"id\":1,\"username\":\"anna\",\"password\":\"anna\"}]}").getBytes("UTF-8"));
        // bi.env is a system property, so the most recent useEnv call applies to everything
        // running in the JVM afterwards.
        System.setProperty("bi.env", folder.getPath());
    }

    public static HttpSession session() {
        // One map per session proxy, captured by its handler; it is the session's only state.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("setAttribute".equals(method.getName())) {
                    attributes.put((String) args[0], args[1]);
                } else if ("removeAttribute".equals(method.getName())) {
                    attributes.remove(args[0]);
                }
                // setAttribute and removeAttribute are void, so returning null from them is
                // correct; getAttribute reads the map, giving null for an unknown name.
                return "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : null;
            }
        });
    }

    /**
     * A new session logged in through the portal's login command.
     */
    public static HttpSession login(String user) throws Exception {
        HttpSession session = session();
        StringWriter out = new StringWriter();
        // The user name is also sent as the password, which matches both accounts useEnv writes.
        new LoginAction().actionCMD(request(session, "fsusername", user, "fspassword", user), response(out));
        // Success is recognised only by "url" appearing in the output, and any other output
        // becomes the exception message.
        if (!out.toString().contains("url")) {
            throw new IllegalStateException(out.toString());
        }
        return session;
    }

    public static HttpServletRequest request(final HttpSession session, String... nameValues) {
        final Map<String, String> params = new HashMap<String, String>();
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated name keeps its last value.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        return (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("getParameter".equals(name)) {
                    return params.get(args[0]);
                } else if ("getParameterNames".equals(name)) {
                    return Collections.enumeration(params.keySet());
                } else if ("getSession".equals(name)) {
                    return session;
                }
                return "getRemoteAddr".equals(name) ? "127.0.0.1" : null;
            }
        });
    }

    /**
     * Text written goes to out; a redirect or an error is written there as "redirect:url" or "error:code".
     */
    public static HttpServletResponse response(final StringWriter out) {
        return (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("getWriter".equals(name)) {
                    // Each call wraps out in a new PrintWriter; a PrintWriter over a Writer adds
                    // no buffer, so text reaches out without a flush.
                    return new PrintWriter(out);
                } else if ("sendRedirect".equals(name)) {
                    out.write("redirect:" + args[0]);
                } else if ("sendError".equals(name)) {
                    out.write("error:" + args[0]);
                }
                // isCommitted answers false; the other methods, including void ones, return null.
                return "isCommitted".equals(name) ? Boolean.FALSE : null;
            }
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        // The proxy class is defined in this class's loader and implements only the one given
        // interface.
        return Proxy.newProxyInstance(WebRequests.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
