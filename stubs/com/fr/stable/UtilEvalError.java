// Stand-in for the host platform: error of a formula evaluation.
package com.fr.stable;

public class UtilEvalError extends Exception {

    public UtilEvalError(String message) {
        super(message);
    }

    public UtilEvalError(String message, Throwable cause) {
        super(message, cause);
    }
}
