/*
 * Read-only wrapper exposing the text and source position of a Groovy ASTNode; the node sits in a
 * package-private field so subclasses and package code can reach it.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ASTNode;

public class ReadOnlyASTNode {

    final ASTNode astNode;

    ReadOnlyASTNode(ASTNode astNode) {
        this.astNode = Objects.requireNonNull(astNode, "astNode is null");
    }

    /**
     * Null in gives null out, whereas the constructor rejects null.
     */
    public static ReadOnlyASTNode of(ASTNode astNode) {
        if (astNode == null) return null;
        return new ReadOnlyASTNode(astNode);
    }

    public String getText() {
        return astNode.getText();
    }

    public int getLineNumber() {
        return astNode.getLineNumber();
    }

    public int getColumnNumber() {
        return astNode.getColumnNumber();
    }

    public int getLastLineNumber() {
        return astNode.getLastLineNumber();
    }

    public int getLastColumnNumber() {
        return astNode.getLastColumnNumber();
    }

    public boolean isInvisible() {
        return isInvisible(astNode);
    }

    /**
     * Groovy uses -1 for an unknown position, so a node lacking any one of its four coordinates
     * counts as invisible.
     */
    static boolean isInvisible(ASTNode astNode) {
        return astNode.getLineNumber() == -1
                || astNode.getLastLineNumber() == -1
                || astNode.getColumnNumber() == -1
                || astNode.getLastColumnNumber() == -1;
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers are compared by the node they wrap
        if (o instanceof ReadOnlyASTNode) return astNode.equals(((ReadOnlyASTNode) o).astNode);
        // A wrapper also equals the bare node it wraps, and hashCode is the node's, so both forms
        // hash alike.
        return astNode.equals(o);
    }

    @Override
    public int hashCode() {
        return astNode.hashCode();
    }
}
