// Stand-in for the host platform: reversible text encoding for stored values, and escaping of text for JavaScript string literals.
package com.fr.stable;

import java.nio.charset.StandardCharsets;

public class CodeUtils {

    private static final String PREFIX = "~enc~";
    private static final byte[] MASK = "bi-stand-in".getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * A deterministic encoding: the UTF-8 bytes masked and written as hex after a prefix.
     */
    public static String passwordEncode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < bytes.length; i++) {
            int b = (bytes[i] ^ MASK[i % MASK.length]) & 0xff;
            sb.append(HEX[b >> 4]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Reverses passwordEncode; text without the prefix is returned as it is.
     */
    public static String passwordDecode(String text) {
        if (text == null || !text.startsWith(PREFIX) || (text.length() - PREFIX.length()) % 2 != 0) {
            return text;
        }
        String hex = text.substring(PREFIX.length());
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16);
            if (b < 0) {
                return text;
            }
            bytes[i] = (byte) (b ^ MASK[i % MASK.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Escapes text so it can stand inside a quoted JavaScript string literal in a page.
     */
    public static String javascriptEncode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                case '\'':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '<':
                case '>':
                case '&':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
