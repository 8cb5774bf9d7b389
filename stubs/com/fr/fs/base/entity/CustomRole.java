// Stand-in for the host platform: a custom role (from the accounts settings file).
package com.fr.fs.base.entity;

public class CustomRole {

    private final String name;

    public CustomRole(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
