// Stand-in for the host platform: page margins (none).
package com.fr.base;

public class Margin {

    public Margin() {
    }
}
