// Stand-in for the host platform: registry of report execution kinds by name.
package com.fr.stable;

public class ActorFactory {

    /**
     * An actor of the given name that runs poly (block) reports.
     */
    public static Actor getActor(final String name) {
        return new Actor() {
            @Override
            public boolean supportPolyExecute() {
                return true;
            }

            @Override
            public String description() {
                return name;
            }
        };
    }
}
