// Stand-in for the host platform's renderer: the execution parameters as a formula name space ("$name" or "name" reads map key "name").
package com.fr.report.core.reserve;

import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.NameSpace;

import java.util.Map;

public class ExecuteParameterMapNameSpace implements NameSpace {
    private Map parameters;

    private ExecuteParameterMapNameSpace(Map parameters) {
        this.parameters = parameters;
    }

    public static NameSpace create(Map parameters) {
        return new ExecuteParameterMapNameSpace(parameters);
    }

    public Object getVariable(Object var, CalculatorProvider calculator) {
        if (parameters == null || var == null) {
            return null;
        }
        String name = var.toString();
        return parameters.get(name.startsWith("$") ? name.substring(1) : name);
    }
}
