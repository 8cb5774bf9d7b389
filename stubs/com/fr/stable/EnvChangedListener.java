// Stand-in for the host platform: told when the resource env changes.
package com.fr.stable;

public interface EnvChangedListener {

    void envChanged();
}
