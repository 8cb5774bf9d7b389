// Stand-in for the host platform: the op -> Service registry and its servlet on an embedded Jetty server.
package com.fr.web.core;

import com.fr.stable.fun.Service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HostServer {

    /**
     * Path of the servlet that answers ?op=...; the pages' ${servletURL}.
     */
    public static final String SERVLET_URL = "/bi";

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();
    private static Server server;

    static {
        register(new com.fr.fs.web.service.FSLoginService());
        register(new com.fr.cache.AttachmentService());
    }

    private HostServer() {
    }

    public static void register(Service service) {
        SERVICES.put(service.actionOP().toLowerCase(), service);
    }

    public static Service getService(String op) {
        return op == null ? null : SERVICES.get(op.toLowerCase());
    }

    /**
     * Starts the web server on 127.0.0.1 (port 0: a free port) and returns the bound port.
     */
    public static synchronized int start(int port) throws Exception {
        stop();
        Server s = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HostServlet()), SERVLET_URL);
        s.setHandler(context);
        s.start();
        server = s;
        return ((ServerConnector) s.getConnectors()[0]).getLocalPort();
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static class HostServlet extends HttpServlet {

        protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            if (req.getCharacterEncoding() == null) {
                req.setCharacterEncoding("UTF-8");
            }
            String op = req.getParameter("op");
            Service service = getService(op);
            if (service == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, "op " + op);
                return;
            }
            try {
                service.process(req, res, op, req.getParameter("sessionID"));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }
}
