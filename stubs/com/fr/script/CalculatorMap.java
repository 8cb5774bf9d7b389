// Stand-in for the host platform: a map of names to values for formulas (the parameters of an execution).
package com.fr.script;

import java.util.HashMap;

public class CalculatorMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static CalculatorMap createEmptyMap() {
        return new CalculatorMap();
    }
}
