// Stand-in for the host platform: localised texts; the key stands for its text.
package com.fr.general;

public class Inter {

    public static String getLocText(String key) {
        return key;
    }
}
