// Stand-in for the host platform: the licence does not cover a feature.
package com.fr.general;

public class RegistEditionException extends RuntimeException {

    public RegistEditionException(VT4FR edition) {
        super("The licence does not support " + edition);
    }
}
