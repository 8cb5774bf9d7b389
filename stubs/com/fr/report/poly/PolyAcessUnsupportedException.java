// Stand-in for the host platform's renderer: thrown when an executer kind cannot run poly reports.
package com.fr.report.poly;

public class PolyAcessUnsupportedException extends RuntimeException {

    public PolyAcessUnsupportedException(String message) {
        super(message);
    }
}
