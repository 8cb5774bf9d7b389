// Stand-in for the host platform: env change listeners and the web app name.
package com.fr.general;

import com.fr.stable.EnvChangedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeneralContext {

    private static final List<EnvChangedListener> LISTENERS = new CopyOnWriteArrayList<EnvChangedListener>();

    public static void addEnvChangedListener(EnvChangedListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Tells every listener that the env has changed (called by the env when its folder changes).
     */
    public static void fireEnvChanged() {
        for (EnvChangedListener listener : LISTENERS) {
            listener.envChanged();
        }
    }

    /**
     * The web app name: the stand-in host serves at the root context, which has none.
     */
    public static String getCurrentAppNameOfEnv() {
        return "";
    }
}
