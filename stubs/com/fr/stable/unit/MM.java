// Stand-in for the host platform: a length in millimetres.
package com.fr.stable.unit;

public class MM extends UNIT {

    public MM(float mm) {
        super(mm);
    }
}
