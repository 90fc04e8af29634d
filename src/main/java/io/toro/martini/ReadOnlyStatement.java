/*
 * Wraps a Groovy Statement as a read-only AST node, exposing only whether it is empty. of returns
 * null for a null statement, and other wrappers use it for statements that need no more specific
 * type.
 */
package io.toro.martini;

import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.stmt.Statement;

public class ReadOnlyStatement extends ReadOnlyASTNode {

    private final Statement statement;

    /**
     * Package-private, so code in this package can build the wrapper directly; a null statement
     * then throws here.
     */
    ReadOnlyStatement(Statement statement) {
        super(statement);
        this.statement = Objects.requireNonNull(statement, "statement is null");
    }

    public static ReadOnlyStatement of(Statement statement) {
        if (statement == null) {
            return null;
        }

        return new ReadOnlyStatement(statement);
    }


    private List<String> getStatementLabels() {
        return statement.getStatementLabels();
    }

    /**
     * Delegates emptiness to the wrapped statement.
     */
    public boolean isEmpty() {
        return statement.isEmpty();
    }
}
