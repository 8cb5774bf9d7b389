// Stand-in for the host platform: splits formula text into tokens (numbers, strings, names, operators).
package com.fr.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

public class FRLexer {

    public static final int EOF = 0;
    public static final int NUMBER = 1;
    public static final int STRING = 2;
    public static final int NAME = 3;
    public static final int OPERATOR = 4;

    private static final String[] OPERATORS = {"<=", ">=", "<>", "!=", "==", "&&", "||",
            "+", "-", "*", "/", "%", "^", "(", ")", ",", "=", "<", ">", "!", "&"};

    private String text;
    private Collection<String> names;
    private int pos = 0;
    private int type;
    private Object value;

    public FRLexer(Reader reader) {
        this(read(reader), null);
    }

    /**
     * names: the bound variable names; a "$" name is read as the longest of them that the text
     * goes on with, so a name may hold any character.
     */
    public FRLexer(String text, Collection<String> names) {
        this.text = text;
        this.names = names;
    }

    private static String read(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        try {
            for (int n; (n = reader.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }

    public int getType() {
        return type;
    }

    /**
     * A Double for a number, the text of a string, name or operator.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Moves to the next token and gives its type.
     */
    public int next() throws Exception {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            value = null;
            return type = EOF;
        }
        char c = text.charAt(pos);
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            return readNumber();
        }
        if (c == '"' || c == '\'') {
            return readString(c);
        }
        if (c == '$' || c == '_' || Character.isLetter(c)) {
            return readName();
        }
        for (String op : OPERATORS) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                value = op;
                return type = OPERATOR;
            }
        }
        throw new Exception("Unexpected character '" + c + "' at " + pos);
    }

    private int readNumber() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int p = pos + 1;
            if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
                p++;
            }
            if (p < text.length() && Character.isDigit(text.charAt(p))) {
                pos = p;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
        }
        value = Double.valueOf(text.substring(start, pos));
        return type = NUMBER;
    }

    private int readString(char quote) throws Exception {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw new Exception("Unclosed string");
            }
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                sb.append(text.charAt(pos++));
            } else if (c == quote) {
                // a doubled quote stands for the quote itself
                if (pos < text.length() && text.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    break;
                }
            } else {
                sb.append(c);
            }
        }
        value = sb.toString();
        return type = STRING;
    }

    private int readName() {
        int end = pos + 1;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '$')) {
            end++;
        }
        if (text.charAt(pos) == '$' && names != null) {
            for (String name : names) {
                if (pos + name.length() > end && text.startsWith(name, pos)) {
                    end = pos + name.length();
                }
            }
        }
        value = text.substring(pos, end);
        pos = end;
        return type = NAME;
    }
}
