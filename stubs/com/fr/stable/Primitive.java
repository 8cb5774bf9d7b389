// Stand-in for the host platform: the value of a SQL NULL cell.
package com.fr.stable;

public final class Primitive {

    public static final Primitive NULL = new Primitive();

    private Primitive() {
    }

    @Override
    public String toString() {
        return "";
    }
}
