/*
 * Read-only wrapper around a Groovy concrete syntax tree node that passes type and meaning tests,
 * size and child counts, root text and start position straight to the wrapped node.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.syntax.CSTNode;
import org.codehaus.groovy.syntax.Token;

public class ReadOnlyCSTNode {

    private final CSTNode cstNode;

    ReadOnlyCSTNode(CSTNode cstNode) {
        this.cstNode = Objects.requireNonNull(cstNode, "cstNode is null");
    }

    public static ReadOnlyCSTNode of(CSTNode cstNode) {
        // Null in gives null out; the constructor itself rejects null.
        if (cstNode == null) return null;
        return new ReadOnlyCSTNode(cstNode);
    }

    public int getMeaning() {
        return cstNode.getMeaning();
    }

    public int getType() {
        return cstNode.getType();
    }

    public boolean canMean(int type) {
        return cstNode.canMean(type);
    }

    public boolean isA(int type) {
        return cstNode.isA(type);
    }

    /**
     * types holds Groovy token type constants, and the node matches when its meaning matches any
     * of them; isAllOf requires every one.
     */
    public boolean isOneOf(int[] types) {
        return cstNode.isOneOf(types);
    }

    public boolean isAllOf(int[] types) {
        return cstNode.isAllOf(types);
    }

    public int getMeaningAs(int[] types) {
        return cstNode.getMeaningAs(types);
    }

    public boolean isEmpty() {
        return cstNode.isEmpty();
    }

    public int size() {
        return cstNode.size();
    }

    public boolean hasChildren() {
        return cstNode.hasChildren();
    }

    public int children() {
        return cstNode.children();
    }

    private ReadOnlyCSTNode get(int index) {
        return ReadOnlyCSTNode.of(cstNode.get(index));
    }

    private ReadOnlyCSTNode get(int index, boolean safe) {
        return ReadOnlyCSTNode.of(cstNode.get(index, safe));
    }

    private Token getRoot() {
        // Hands back a duplicate of the root token so the caller cannot change the node's own
        // token.
        return cstNode.getRoot().dup();
    }

    private Token getRoot(boolean safe) {
        return cstNode.getRoot(safe).dup();
    }

    public String getRootText() {
        return cstNode.getRootText();
    }

    public String getDescription() {
        return cstNode.getDescription();
    }

    public int getStartLine() {
        return cstNode.getStartLine();
    }

    public int getStartColumn() {
        return cstNode.getStartColumn();
    }

    public boolean isAnExpression() {
        return cstNode.isAnExpression();
    }

    private ReadOnlyReduction asReduction() {
        return ReadOnlyReduction.of(cstNode.asReduction());
    }

    @Override
    public String toString() {
        return cstNode.toString();
    }
}
