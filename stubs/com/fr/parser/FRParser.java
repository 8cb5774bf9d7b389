// Stand-in for the host platform: parses formula text into an expression tree (the syntax the Calculator evaluates).
package com.fr.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Grammar, loosest first: || ; && ; = == <> != < > <= >= ; & (joins text) ; + - ; * / % ; ^ ;
 * unary - + ! ; a number, "text", a name, NAME(arguments) or ( ... ). A leading "=" is allowed.
 */
public class FRParser {

    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"=", "==", "<>", "!=", "<", ">", "<=", ">="},
            {"&"}, {"+", "-"}, {"*", "/", "%"}, {"^"}};

    private FRLexer lexer;

    public FRParser(FRLexer lexer) {
        this.lexer = lexer;
    }

    /**
     * The expression tree of the whole text; throws on a syntax error.
     */
    public Object parse() throws Exception {
        lexer.next();
        if (isOperator("=")) {
            lexer.next();
        }
        Node node = parseLevel(0);
        if (lexer.getType() != FRLexer.EOF) {
            throw new Exception("Unexpected " + lexer.getValue());
        }
        return node;
    }

    private boolean isOperator(String op) {
        return lexer.getType() == FRLexer.OPERATOR && op.equals(lexer.getValue());
    }

    private Node parseLevel(int level) throws Exception {
        if (level == LEVELS.length) {
            return parseUnary();
        }
        Node node = parseLevel(level + 1);
        while (lexer.getType() == FRLexer.OPERATOR && contains(LEVELS[level], (String) lexer.getValue())) {
            String op = (String) lexer.getValue();
            lexer.next();
            node = new Node(op, null, new Node[]{node, parseLevel(level + 1)});
        }
        return node;
    }

    private static boolean contains(String[] ops, String op) {
        for (String s : ops) {
            if (s.equals(op)) {
                return true;
            }
        }
        return false;
    }

    private Node parseUnary() throws Exception {
        if (isOperator("-") || isOperator("!")) {
            String op = isOperator("-") ? "neg" : "not";
            lexer.next();
            return new Node(op, null, new Node[]{parseUnary()});
        }
        if (isOperator("+")) {
            lexer.next();
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws Exception {
        int type = lexer.getType();
        Object value = lexer.getValue();
        if (type == FRLexer.NUMBER || type == FRLexer.STRING) {
            lexer.next();
            return new Node(Node.LITERAL, value, null);
        }
        if (type == FRLexer.NAME) {
            lexer.next();
            if (!isOperator("(")) {
                return new Node(Node.NAME, value, null);
            }
            lexer.next();
            List<Node> args = new ArrayList<Node>();
            if (!isOperator(")")) {
                args.add(parseLevel(0));
                while (isOperator(",")) {
                    lexer.next();
                    args.add(parseLevel(0));
                }
            }
            expect(")");
            return new Node(Node.CALL, value, args.toArray(new Node[args.size()]));
        }
        if (isOperator("(")) {
            lexer.next();
            Node node = parseLevel(0);
            expect(")");
            return node;
        }
        throw new Exception(type == FRLexer.EOF ? "Unexpected end of formula" : "Unexpected " + value);
    }

    private void expect(String op) throws Exception {
        if (!isOperator(op)) {
            throw new Exception("Expected " + op);
        }
        lexer.next();
    }

    /**
     * op: a literal, a name, a call, "neg", "not" or a binary operator; value: the literal, name or
     * function name.
     */
    public static class Node {
        public static final String LITERAL = "literal";
        public static final String NAME = "name";
        public static final String CALL = "call";

        public final String op;
        public final Object value;
        public final Node[] args;

        public Node(String op, Object value, Node[] args) {
            this.op = op;
            this.value = value;
            this.args = args;
        }
    }
}
