// Stand-in for the host platform: evaluates formulas: numbers, "text", $names bound by set() or name spaces, arithmetic, comparisons, logic and common functions.
package com.fr.script;

import com.fr.parser.FRLexer;
import com.fr.parser.FRParser;
import com.fr.parser.FRParser.Node;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.NameSpace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arithmetic gives Double; null counts as 0 in arithmetic and as "" in text. "+" adds numbers,
 * joins text, and adds days to a date. A name that nothing binds is null when it starts with "$"
 * and stands for its own text otherwise; TRUE and FALSE are the booleans.
 */
public class Calculator implements CalculatorProvider {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final ThreadLocal<NameSpace> THREAD_NAME_SPACE = new ThreadLocal<NameSpace>();

    private Map<String, Object> variables = new HashMap<String, Object>();
    private List<NameSpace> nameSpaces = new ArrayList<NameSpace>();

    public static Calculator createCalculator() {
        return new Calculator();
    }

    /**
     * A name space the formulas of this thread see after the calculator's own; null removes it.
     */
    public static void putThreadSavedNameSpace(NameSpace nameSpace) {
        if (nameSpace == null) {
            THREAD_NAME_SPACE.remove();
        } else {
            THREAD_NAME_SPACE.set(nameSpace);
        }
    }

    public void pushNameSpace(NameSpace nameSpace) {
        nameSpaces.add(0, nameSpace);
    }

    public void set(String name, Object value) {
        variables.put(name, value);
    }

    public Object remove(String name) {
        return variables.remove(name);
    }

    /**
     * Evaluates the formula ("=" before it is optional).
     */
    public Object eval(String formula) throws UtilEvalError {
        Node node;
        try {
            node = (Node) new FRParser(new FRLexer(formula, variables.keySet())).parse();
        } catch (Exception e) {
            throw new UtilEvalError(e.getMessage() + ": " + formula, e);
        }
        try {
            return evalNode(node);
        } catch (RuntimeException e) {
            throw new UtilEvalError(e.getMessage() + ": " + formula, e);
        }
    }

    public Object evalValue(String formula) throws UtilEvalError {
        return eval(formula);
    }

    private Object evalNode(Node node) throws UtilEvalError {
        if (Node.LITERAL.equals(node.op)) {
            return node.value;
        }
        if (Node.NAME.equals(node.op)) {
            return resolve((String) node.value);
        }
        if (Node.CALL.equals(node.op)) {
            return call(((String) node.value).toUpperCase(), node.args);
        }
        if ("neg".equals(node.op)) {
            return -num(evalNode(node.args[0]));
        }
        if ("not".equals(node.op)) {
            return !bool(evalNode(node.args[0]));
        }
        return binary(node.op, evalNode(node.args[0]), evalNode(node.args[1]));
    }

    private Object resolve(String name) {
        Object value = variables.get(name);
        if (value == null && !variables.containsKey(name)) {
            for (int i = 0; value == null && i < nameSpaces.size(); i++) {
                value = nameSpaces.get(i).getVariable(name, this);
            }
            NameSpace saved = THREAD_NAME_SPACE.get();
            if (value == null && saved != null) {
                value = saved.getVariable(name, this);
            }
            if (value == null && !name.startsWith("$")) {
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return Boolean.valueOf(name);
                }
                return name;
            }
        }
        return value == Primitive.NULL ? null : value;
    }

    private Object binary(String op, Object a, Object b) throws UtilEvalError {
        if ("&".equals(op)) {
            return text(a) + text(b);
        }
        if ("&&".equals(op)) {
            return bool(a) && bool(b);
        }
        if ("||".equals(op)) {
            return bool(a) || bool(b);
        }
        if ("+".equals(op)) {
            if (a instanceof Date || b instanceof Date) {
                return a instanceof Date ? addDays((Date) a, num(b)) : addDays((Date) b, num(a));
            }
            return isNumber(a) && isNumber(b) ? (Object) (num(a) + num(b)) : text(a) + text(b);
        }
        if ("-".equals(op) && a instanceof Date) {
            return b instanceof Date ? (Object) ((((Date) a).getTime() - ((Date) b).getTime()) / (double) DAY) : addDays((Date) a, -num(b));
        }
        if ("-".equals(op) || "*".equals(op) || "/".equals(op) || "%".equals(op) || "^".equals(op)) {
            double x = num(a), y = num(b);
            switch (op.charAt(0)) {
                case '-':
                    return x - y;
                case '*':
                    return x * y;
                case '/':
                    return x / y;
                case '%':
                    return x % y;
                default:
                    return Math.pow(x, y);
            }
        }
        int c = compare(a, b);
        if ("=".equals(op) || "==".equals(op)) {
            return c == 0;
        }
        if ("<>".equals(op) || "!=".equals(op)) {
            return c != 0;
        }
        if ("<".equals(op)) {
            return c < 0;
        }
        if (">".equals(op)) {
            return c > 0;
        }
        return "<=".equals(op) ? c <= 0 : c >= 0;
    }

    private Object call(String name, Node[] args) throws UtilEvalError {
        if ("IF".equals(name)) {
            if (bool(evalNode(args[0]))) {
                return evalNode(args[1]);
            }
            return args.length > 2 ? evalNode(args[2]) : Boolean.FALSE;
        }
        Object[] v = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            v[i] = evalNode(args[i]);
        }
        if ("AND".equals(name) || "OR".equals(name)) {
            boolean and = "AND".equals(name);
            for (Object o : v) {
                if (bool(o) != and) {
                    return !and;
                }
            }
            return and;
        }
        if ("NOT".equals(name)) {
            return !bool(v[0]);
        }
        if ("SUM".equals(name) || "AVERAGE".equals(name) || "MAX".equals(name) || "MIN".equals(name)) {
            double sum = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
            for (Object o : v) {
                double d = num(o);
                sum += d;
                max = Math.max(max, d);
                min = Math.min(min, d);
            }
            if ("SUM".equals(name)) {
                return sum;
            }
            if (v.length == 0) {
                return 0d;
            }
            return "AVERAGE".equals(name) ? sum / v.length : "MAX".equals(name) ? max : min;
        }
        if ("ABS".equals(name)) {
            return Math.abs(num(v[0]));
        }
        if ("ROUND".equals(name)) {
            int scale = v.length > 1 ? (int) num(v[1]) : 0;
            return new BigDecimal(String.valueOf(num(v[0]))).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        if ("INT".equals(name)) {
            return Math.floor(num(v[0]));
        }
        if ("MOD".equals(name)) {
            double x = num(v[0]), y = num(v[1]);
            return x - y * Math.floor(x / y);
        }
        if ("LEN".equals(name)) {
            return (double) text(v[0]).length();
        }
        if ("LEFT".equals(name) || "RIGHT".equals(name)) {
            String s = text(v[0]);
            int n = Math.min(s.length(), v.length > 1 ? (int) num(v[1]) : 1);
            return "LEFT".equals(name) ? s.substring(0, n) : s.substring(s.length() - n);
        }
        if ("MID".equals(name)) {
            String s = text(v[0]);
            int start = Math.min(s.length(), (int) num(v[1]) - 1);
            return s.substring(start, Math.min(s.length(), start + (int) num(v[2])));
        }
        if ("CONCATENATE".equals(name)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : v) {
                sb.append(text(o));
            }
            return sb.toString();
        }
        if ("TODAY".equals(name)) {
            return date(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1,
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        }
        if ("DATE".equals(name)) {
            return date((int) num(v[0]), (int) num(v[1]), (int) num(v[2]));
        }
        if ("YEAR".equals(name) || "MONTH".equals(name) || "DAY".equals(name)) {
            if (!(v[0] instanceof Date)) {
                throw new UtilEvalError(name + " needs a date");
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) v[0]);
            int field = "YEAR".equals(name) ? Calendar.YEAR : "MONTH".equals(name) ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
            return (double) (cal.get(field) + ("MONTH".equals(name) ? 1 : 0));
        }
        // Only the functions handled above are known in this stub, and any other name ends in a
        // UtilEvalError, unlike the platform's formula library, which also provides functions such
        // as COUNT.
        throw new UtilEvalError("Unknown function " + name);
    }

    private static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    private static Date addDays(Date date, double days) {
        return new Date(date.getTime() + Math.round(days * DAY));
    }

    private static boolean isNumber(Object o) {
        if (o instanceof String) {
            try {
                Double.parseDouble(((String) o).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return o == null || o instanceof Number || o instanceof Boolean;
    }

    private static double num(Object o) throws UtilEvalError {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        if (isNumber(o)) {
            return Double.parseDouble(((String) o).trim());
        }
        throw new UtilEvalError("Not a number: " + o);
    }

    private static boolean bool(Object o) throws UtilEvalError {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String && !isNumber(o)) {
            return "true".equalsIgnoreCase((String) o);
        }
        return num(o) != 0;
    }

    /**
     * A whole number is written without ".0".
     */
    private static String text(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && !((Double) o).isInfinite() && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o.toString();
    }

    private static int compare(Object a, Object b) throws UtilEvalError {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(num(a), num(b));
        }
        return text(a).compareTo(text(b));
    }
}
