/*
 * Wraps a Groovy Reduction, a parse-tree node, as a ReadOnlyCSTNode. Size, emptiness and the
 * expression check are delegated to it. The root token is returned as a duplicate, and child nodes
 * and the reduction view are rewrapped inside this class through the of factories.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.syntax.Reduction;
import org.codehaus.groovy.syntax.Token;

public class ReadOnlyReduction extends ReadOnlyCSTNode {

    private final Reduction reduction;

    ReadOnlyReduction(Reduction reduction) {
        super(reduction);
        this.reduction = Objects.requireNonNull(reduction, "reduction is null");
    }

    public static ReadOnlyReduction of(Reduction reduction) {
        if (reduction == null) {
            return null;
        }

        return new ReadOnlyReduction(reduction);
    }

    @Override
    public boolean isEmpty() {
        return reduction.isEmpty();
    }

    @Override
    public int size() {
        return reduction.size();
    }

    private ReadOnlyCSTNode get(int index) {
        return ReadOnlyCSTNode.of(reduction.get(index));
    }

    /**
     * Returns a duplicate of the root token, so changes the caller makes to it do not reach the
     * reduction's own root.
     */
    public Token getRoot() {
        return reduction.getRoot().dup();
    }

    @Override
    public boolean isAnExpression() {
        return reduction.isAnExpression();
    }

    /**
     * Converts through the wrapped reduction, then rewraps the result with of, which gives null
     * for a null result.
     */
    private ReadOnlyReduction asReduction() {
        return of(reduction.asReduction());
    }

}
