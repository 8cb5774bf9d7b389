// Stand-in for the host platform: a formula held as its text.
package com.fr.base;

public class Formula {

    private final String content;

    public Formula(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
