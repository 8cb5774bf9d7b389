// Stand-in for the host platform: checked exception of the JSON classes.
package com.fr.json;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
