// Stand-in for the host platform: fills ${name} parameters into text.
package com.fr.base;

public class ParameterHelper {

    /**
     * The text with each ${name} replaced by the value of the parameter of that name; the stand-in
     * parameters have none, so the text is returned as it is.
     */
    public static String analyze4Templatee(String text, Parameter[] parameters) {
        return text;
    }
}
