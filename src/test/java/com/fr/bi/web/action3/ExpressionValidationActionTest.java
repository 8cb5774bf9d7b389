/*
 * Drives ExpressionValidationAction through stub servlet objects and checks the text it writes
 * back for a formula given as a JSON list of pieces, where blocks are field references and the
 * other pieces are operator text. The check helper builds a request and a response proxy, runs the
 * action once and returns all it wrote, and the test asserts which piece lists are accepted.
 */
package com.fr.bi.web.action3;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ExpressionValidationActionTest {

    /**
     * Each proxy answers every interface method through one handler. The request returns the
     * expression for any call whose first argument is "expression" and null otherwise, so every
     * other parameter reads as absent.
     */
    private static String check(final String expression) throws Exception {
        final StringWriter out = new StringWriter();
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "expression".equals(args[0]) ? expression : null;
                    }
                });
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[]{HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // getWriter wraps the shared StringWriter, so whatever the action prints
                        // lands in out. isCommitted answers false so the response looks unsent,
                        // and every other method answers null.
                        if ("getWriter".equals(method.getName())) {
                            return new PrintWriter(out);
                        }
                        return "isCommitted".equals(method.getName()) ? Boolean.FALSE : null;
                    }
                });
        // The returned text is the action's whole verdict, such as "valid" or "invalid".
        new ExpressionValidationAction().actionCMD(req, res, null);
        return out.toString();
    }

    @Test
    public void blocksAndOperatorsAreCheckedAsOneFormula() throws Exception {
        String sum = "{\"isBlock\":true,\"value\":\"sales\"}";
        String cost = "{\"isBlock\":true,\"value\":\"cost\"}";
        // The pieces join into (sales-cost)/ROUND(cost,2), one well-formed formula, so the action
        // must answer valid.
        assertEquals("valid", check("[{\"isBlock\":false,\"value\":\"(\"}," + sum + ",{\"isBlock\":false,\"value\":\"-\"},"
                + cost + ",{\"isBlock\":false,\"value\":\")/ROUND(\"}," + cost + ",{\"isBlock\":false,\"value\":\",2)\"}]"));
        // two blocks side by side stay two numbers, and a dangling operator is refused
        assertEquals("invalid", check("[" + sum + "," + cost + "]"));
        assertEquals("invalid", check("[" + sum + ",{\"isBlock\":false,\"value\":\"*\"}]"));
    }
}
