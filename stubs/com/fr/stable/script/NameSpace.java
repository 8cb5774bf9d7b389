// Stand-in for the host platform: a source of the values of names in formulas (e.g. request parameters).
package com.fr.stable.script;

public interface NameSpace {

    /**
     * The value of the name as the formula writes it (e.g. "$para"), or null when this name space
     * does not hold it.
     */
    Object getVariable(Object var, CalculatorProvider calculator);
}
