// Stand-in for the host platform: date helpers (formats, month lengths, parsing, time-cost text).
package com.fr.general;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    public static final DateFormat DATETIMEFORMAT2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String[] PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd", "yyyy年MM月dd日", "HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    /**
     * The time since start, as text.
     */
    public static String timeCostFrom(long start) {
        return miliisecondCostAsString(System.currentTimeMillis() - start);
    }

    /**
     * A duration in milliseconds as text, e.g. "1h 2m 3s 45ms".
     */
    public static String miliisecondCostAsString(long ms) {
        StringBuilder sb = new StringBuilder();
        if (ms < 0) {
            sb.append('-');
            ms = -ms;
        }
        long h = ms / 3600000, m = ms / 60000 % 60, s = ms / 1000 % 60;
        if (h > 0) {
            sb.append(h).append("h ");
        }
        if (h > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        if (h > 0 || m > 0 || s > 0) {
            sb.append(s).append("s ");
        }
        return sb.append(ms % 1000).append("ms").toString();
    }

    /**
     * Days in the month; month is 0-based like Calendar.MONTH.
     */
    public static int getMonthMaxDays(int year, int month) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Parses date text in the usual forms. On failure gives null when returnNull is true, else
     * the current date.
     */
    public static Date string2Date(String text, boolean returnNull) {
        if (text != null) {
            String s = text.trim();
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = pattern.startsWith("EEE") ? new SimpleDateFormat(pattern, java.util.Locale.US) : new SimpleDateFormat(pattern);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = format.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            }
        }
        return returnNull ? null : new Date();
    }
}
