// Stand-in for the host platform: the kind of report execution (which report types it may run).
package com.fr.stable;

public interface Actor {

    boolean supportPolyExecute();

    String description();
}
