// Stand-in for the host platform: thrown when the user lacks the privilege for a request.
package com.fr.fs.web;

public class NoPrivilegeException extends RuntimeException {

    public NoPrivilegeException() {
        super("No privilege");
    }
}
