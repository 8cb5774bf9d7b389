// Stand-in for the host platform: a named value.
package com.fr.general;

public class NameObject {

    private final String name;
    private final Object object;

    public NameObject(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
