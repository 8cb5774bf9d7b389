// Stand-in for the host platform: decodes values the browser sends in an encoded form.
package com.fr.general;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Decrypt {

    /** Marks an encoded value; other text is taken as sent. */
    private static final String PREFIX = "enc:";

    /**
     * Text after the prefix is Base64 of the UTF-8 bytes, each masked (xor) with the key's bytes
     * in turn. Text without the prefix, or that does not decode, is returned as it is.
     */
    public static String decrypt(String text, String key) {
        if (text == null || !text.startsWith(PREFIX) || key == null || key.length() == 0) {
            return text;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            byte[] mask = key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= mask[i % mask.length];
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
