// Stand-in for the host platform: platform start-up; its stores here load themselves when first used.
package com.fr.fs;

public class FSContext {

    private FSContext() {
    }

    public static void initData() {
    }
}
