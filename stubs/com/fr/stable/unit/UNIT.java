// Stand-in for the host platform: a length on the page, held in millimetres.
package com.fr.stable.unit;

public abstract class UNIT {

    public static final UNIT ZERO = new MM(0);

    protected final double mm;

    protected UNIT(double mm) {
        this.mm = mm;
    }

    public UNIT subtract(UNIT other) {
        return new MM((float) (mm - other.mm));
    }

    @Override
    public String toString() {
        return mm + "mm";
    }
}
