// Stand-in for the host platform: the server's named chart colour styles; the stand-in host has none.
package com.fr.base;

import java.util.Collections;
import java.util.Iterator;

public class ChartPreStyleServerManager {

    private static final ChartPreStyleServerManager INSTANCE = new ChartPreStyleServerManager();

    public static ChartPreStyleServerManager getInstance() {
        return INSTANCE;
    }

    /** The style names. */
    public Iterator<String> names() {
        return Collections.<String>emptyList().iterator();
    }

    /** The style of that name, or null. */
    public Object getPreStyle(String name) {
        return null;
    }
}
