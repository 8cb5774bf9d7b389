// Stand-in for the host platform: a company role (department post) (from the accounts settings file).
package com.fr.fs.base.entity;

public class CompanyRole {

    private final String name;

    public CompanyRole(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
