/*
 * Formats a date-valued formula result as a full year, month, day and time string for display, and
 * shows a missing value as null. The group code is parsed from JSON, but this display format does
 * not use it.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BIDateFormulaDetaiTarget extends BIStringFormulaDetailTarget {
    private int group = 0;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("group")) {
            this.group = jo.getInt("group");
        }
    }

    @Override
    public Object createShowValue(Map<String, Object> row) {
        Date v = (Date) row.get(this.getName());
        if (v == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(v);
        // Calendar months are zero-based, so one is added before printing.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"
                + c.get(Calendar.DAY_OF_MONTH) + "日 " + c.get(Calendar.HOUR_OF_DAY)
                + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
    }

}
