// Stand-in for the host platform: a session whose durations the host logs.
package com.fr.general;

import java.util.Map;

public interface LogDuaration {

    String getDuarationPrefix();

    @SuppressWarnings("rawtypes")
    Map duarationParameters();
}
