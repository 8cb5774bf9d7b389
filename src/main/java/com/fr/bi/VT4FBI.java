/*
 * Answers edition questions from the host's licence bytes. getLicence parses the bytes as UTF-8
 * JSON on every call, and yields null when they are missing, empty, not JSON or past the deadline.
 * support then requires the named key to be present and true. toJSONObject gathers every flag into
 * one object for the web side, and it re-reads the licence once per flag.
 */
package com.fr.bi;

import com.fr.json.JSONObject;
import com.fr.stable.StableUtils;

import java.nio.charset.StandardCharsets;

/**
 * The module's edition check. It reads the host platform's licence: a JSON object whose true keys
 * are the functions bought, with an optional deadline (ms). No licence, an unreadable one or an
 * expired one supports nothing.
 */
public final class VT4FBI {

    private VT4FBI() {
    }

    /**
     * Null covers four cases: absent bytes, empty bytes, text that is not JSON, and an expired
     * licence. For example, a deadline of 1000 ms lies before the current time, so the licence is
     * treated as absent.
     */
    private static JSONObject getLicence() {
        byte[] bytes = StableUtils.getBytes();
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            JSONObject lic = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A licence without a deadline key never expires here. A deadline exactly equal to now
            // still passes, because only a strictly smaller value is rejected.
            if (lic.has("deadline") && lic.getLong("deadline") < System.currentTimeMillis()) {
                return null;
            }
            return lic;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean support(String function) {
        JSONObject lic = getLicence();
        try {
            // If getBoolean cannot read the key's value as a boolean, it throws, and the catch
            // counts the function as unsupported.
            return lic != null && lic.has(function) && lic.getBoolean(function);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 10万行以上的大数据
     */
    public static boolean supportBigData() {
        return support("bigData");
    }

    public static boolean supportCalcuateTarget() {
        return support("calculateTarget");
    }

    /**
     * 多表联合分析
     */
    public static boolean supportDatabaseUnion() {
        return support("databaseUnion");
    }

    public static boolean supportExcelView() {
        return support("excelView");
    }

    public static boolean supportIncrementUpdate() {
        return support("incrementUpdate");
    }

    public static boolean supportOLAPTable() {
        return support("olapTable");
    }

    public static JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // hasLic is true for any readable, unexpired licence, even one that grants no
            // function. reportShare has no public method and is read only here.
            jo.put("hasLic", getLicence() != null)
                    .put("supportBigData", supportBigData())
                    .put("supportCalcuateTarget", supportCalcuateTarget())
                    .put("supportDatabaseUnion", supportDatabaseUnion())
                    .put("supportExcelView", supportExcelView())
                    .put("supportIncrementUpdate", supportIncrementUpdate())
                    .put("supportOLAPTable", supportOLAPTable())
                    .put("supportReportShare", support("reportShare"));
        } catch (Exception e) {
            // put only fails on a null key
        }
        return jo;
    }
}
