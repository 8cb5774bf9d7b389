package com.fr.bi.web.action2;

import static org.junit.Assert.assertEquals;

import com.fr.base.FRContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLinkActionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static HttpServletRequest request(final String... nameValues) {
        final Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(DataLinkActionTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getParameter".equals(method.getName()) ? params.get(args[0]) : null;
                    }
                });
    }

    private static String listLinks() throws Exception {
        final StringWriter out = new StringWriter();
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(DataLinkActionTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("getWriter".equals(method.getName())) {
                            return new PrintWriter(out);
                        }
                        return "isCommitted".equals(method.getName()) ? Boolean.FALSE : null;
                    }
                });
        new GetDataLinkAction().actionCMDPrivilegePassed(request(), res);
        return out.toString();
    }

    private static void useEnv(String path) {
        System.setProperty("bi.env", path);
        FRContext.getCurrentEnv();
    }

    @Test
    public void savedLinkIsListedAgainFromTheEnvFile() throws Exception {
        String envA = folder.newFolder("a").getPath();
        useEnv(envA);
        JSONObject link = new JSONObject().put("name", "sales").put("driver", "org.hsqldb.jdbc.JDBCDriver")
                .put("url", "jdbc:hsqldb:mem:sales").put("user", "SA").put("password", "p\"w<&")
                .put("originalCharsetName", "GBK").put("newCharsetName", "UTF-8");
        new UpdateDataLinkAction().actionCMDPrivilegePassed(request("linkData", link.toString(), "oldName", ""), null);
        link.put("name", "sales2");
        new UpdateDataLinkAction().actionCMDPrivilegePassed(request("linkData", link.toString(), "oldName", "sales"), null);

        useEnv(folder.newFolder("b").getPath());
        assertEquals("[]", listLinks());
        useEnv(envA);
        JSONArray links = new JSONArray(listLinks());
        assertEquals(1, links.length());
        assertEquals(link.toString(), links.getJSONObject(0).toString());
    }
}
