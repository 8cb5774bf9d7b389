// Stand-in for the host platform: the licence's BI edition check; there is no licence, so it refuses.
package com.fr.fs;

public class FSRegisterForBI {

    private FSRegisterForBI() {
    }

    public static boolean isSupportFS() {
        return false;
    }
}
