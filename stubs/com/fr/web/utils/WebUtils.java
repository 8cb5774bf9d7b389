// Stand-in for the host platform: request parameters and the response writers (text, JSON, ${key} templates).
package com.fr.web.utils;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.HostServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtils {

    private static final Pattern KEY = Pattern.compile("\\$\\{([^}]+)\\}");

    private WebUtils() {
    }

    public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    public static int getHTTPRequestIntParameter(HttpServletRequest req, String name) {
        String value = getHTTPRequestParameter(req, name);
        return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * The request's parameters but op, cmd and sessionID, as page parameters.
     */
    public static Map parameters4SessionIDInfor(HttpServletRequest req) {
        Map<String, Object> map = new HashMap<String, Object>();
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (!"op".equalsIgnoreCase(name) && !"cmd".equalsIgnoreCase(name) && !"sessionID".equalsIgnoreCase(name)) {
                map.put(name, req.getParameter(name));
            }
        }
        return map;
    }

    public static PrintWriter createPrintWriter(HttpServletResponse res) throws Exception {
        if (!res.isCommitted()) {
            res.setContentType("text/html;charset=UTF-8");
        }
        return res.getWriter();
    }

    public static void printAsString(HttpServletResponse res, String text) throws Exception {
        PrintWriter writer = createPrintWriter(res);
        writer.print(text);
        writer.flush();
    }

    public static void printAsJSON(HttpServletResponse res, JSONObject jo) throws Exception {
        printAsString(res, jo.toString());
    }

    public static void printAsJSON(HttpServletResponse res, JSONArray ja) throws Exception {
        printAsString(res, ja.toString());
    }

    /**
     * Writes the classpath template at resourcePath with each ${key} replaced by the map's value;
     * ${servletURL} is the host servlet's path unless the map gives it. A key the map lacks is left empty.
     */
    public static void writeOutTemplate(String resourcePath, HttpServletResponse res, Map params) throws Exception {
        InputStream in = WebUtils.class.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new FileNotFoundException(resourcePath);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        Matcher m = KEY.matcher(new String(out.toByteArray(), "UTF-8"));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value;
            if (params != null && params.containsKey(key)) {
                value = String.valueOf(params.get(key));
            } else if ("servletURL".equals(key)) {
                value = HostServer.SERVLET_URL;
            } else {
                value = "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        printAsString(res, sb.toString());
    }
}
