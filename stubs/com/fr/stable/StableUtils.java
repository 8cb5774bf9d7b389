// Stand-in for the host platform: licence bytes. There is no licence, so they are null.
package com.fr.stable;

public class StableUtils {

    public static byte[] getBytes() {
        return null;
    }
}
