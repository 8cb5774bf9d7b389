// Stand-in for the host platform: a growable list written as comma-separated text.
package com.fr.general;

import java.util.ArrayList;
import java.util.List;

public class FArray<T> {

    private final List<T> list = new ArrayList<T>();

    public FArray() {
    }

    public void add(T o) {
        list.add(o);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
