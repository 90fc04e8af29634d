/*
 * Read-only view of a Groovy block statement: its child statements come back wrapped as read-only
 * statements and its variable scope as a copy.
 */
package io.toro.martini;

import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.VariableScope;
import org.codehaus.groovy.ast.stmt.BlockStatement;

public class ReadOnlyBlockStatement extends ReadOnlyStatement {

    private final BlockStatement blockStatement;

    ReadOnlyBlockStatement(BlockStatement blockStatement) {
        super(blockStatement);
        this.blockStatement = Objects.requireNonNull(blockStatement, "blockStatement is null");
    }

    /**
     * Null passes through as null.
     */
    public static ReadOnlyBlockStatement of(BlockStatement blockStatement) {
        if (blockStatement == null) return null;
        return new ReadOnlyBlockStatement(blockStatement);
    }

    public List<ReadOnlyStatement> getStatements() {
        // Each child is wrapped through ReadOnlyStatement.of.
        return ToReadOnly.map(blockStatement.getStatements(), ReadOnlyStatement::of);
    }

    @Override
    public String getText() {
        return blockStatement.getText();
    }

    @Override
    public boolean isEmpty() {
        return blockStatement.isEmpty();
    }

    public VariableScope getVariableScope() {
        // Returns a copy so changes made by the caller do not reach the block's own scope.
        return blockStatement.getVariableScope().copy();
    }

    @Override
    public String toString() {
        return blockStatement.toString();
    }
}
