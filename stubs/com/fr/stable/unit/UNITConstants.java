// Stand-in for the host platform: length constants.
package com.fr.stable.unit;

public interface UNITConstants {

    /** The smallest length step. */
    UNIT DELTA = new MM(0.01f);
}
