// Stand-in for the host platform: Chinese characters to pinyin, handing on to pinyin4j.
package com.fr.stable.pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinHelper {

    /**
     * The first letter of each Chinese character's pinyin; other characters are kept.
     */
    public static String getShortPinyin(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] p = convertToPinyinArray(c, PinyinFormat.WITH_TONE_NUMBER);
            sb.append(p != null && p[0].length() > 0 ? p[0].charAt(0) : c);
        }
        return sb.toString();
    }

    /**
     * All readings of c, or null when c is not a Chinese character.
     */
    public static String[] convertToPinyinArray(char c, PinyinFormat format) {
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        f.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            String[] p = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, f);
            return p == null || p.length == 0 ? null : p;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
