/*
 * Orders strings by the first character where they differ. It compares the cached pinyin readings
 * of those two characters, then falls back to character codes, and then to length. The cache is
 * static and concurrent, so all instances and threads share it.
 */
package com.fr.bi.cube.engine.comparator;

import com.fr.stable.pinyin.PinyinFormat;
import com.fr.stable.pinyin.PinyinHelper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class ChinesePinyinComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = -5930600992594460524L;

    /**
     * Maps a character code to its first reading; characters without a reading are stored as the
     * NULL marker so they are not converted again.
     */
    private static transient ConcurrentHashMap<Integer, String> stringMap = new ConcurrentHashMap<Integer, String>();
    private static String NULL = "\u62114\u7a7a\u503c";

    @Override
    public int compare(String s, String s1) {
        // Both arguments are dereferenced, so null strings are not accepted.
        int length = s.length();
        int length1 = s1.length();
        for (int i = 0; i < length && i < length1; i++) {
            char sc = s.charAt(i);
            char osc = s1.charAt(i);
            if (sc != osc) {
                String sp = pinyin(sc);
                String op = pinyin(osc);
                boolean us = sp != null;
                boolean uo = op != null;
                if (us && uo) {
                    if (!sp.equals(op)) {
                        return sp.compareTo(op);
                    }
                } else if (us ^ uo) {
                    // When only one of the two characters has a reading, that string sorts after
                    // the other.
                    return us ? 1 : -1;
                }
                // Reached when neither character has a reading or both share the same reading, so
                // characters with identical pinyin still get a fixed order by code.
                return sc - osc;
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return length - length1;

    }

    private static String pinyin(int c) {
        String res = stringMap.get(c);
        if (res == null) {
            String p[] = PinyinHelper.convertToPinyinArray((char) c, PinyinFormat.WITH_TONE_NUMBER);
            if (p != null) {
                res = p[0];
            }
            if (res != null) {
                stringMap.put(c, res);
            } else {
                stringMap.put(c, NULL);
            }
        } else if (NULL.equals(res)) {
            res = null;
        }
        return res;
    }

}
