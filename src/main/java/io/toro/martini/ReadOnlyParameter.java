/*
 * Wraps a Groovy Parameter read-only: its name, type, modifiers and scope flags are delegated, and
 * its type comes back as a ReadOnlyClassNode. of returns null for a null parameter.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.Parameter;

public class ReadOnlyParameter extends ReadOnlyAnnotatedNode {

    private final Parameter parameter;

    /**
     * Package-private, so code in this package can build a wrapper without going through of; a
     * null parameter then throws here.
     */
    ReadOnlyParameter(Parameter parameter) {
        super(parameter);
        this.parameter = Objects.requireNonNull(parameter, "parameter is null");
    }

    public static ReadOnlyParameter of(Parameter parameter) {
        if (parameter == null) {
            return null;
        }

        return new ReadOnlyParameter(parameter);
    }

    /**
     * Reads the name directly from the raw type, without building a ReadOnlyClassNode the way
     * getType does.
     */
    public String getTypeName() {
        return parameter.getType().getName();
    }

    public String getName() {
        return parameter.getName();
    }

    /**
     * Builds a new wrapper around the parameter's type on each call.
     */
    public ReadOnlyClassNode getType() {
        return ReadOnlyClassNode.of(parameter.getType());
    }

    public boolean hasInitialExpression() {
        return parameter.hasInitialExpression();
    }

    private ReadOnlyExpression getInitialExpression() {
        return ReadOnlyExpression.of(parameter.getInitialExpression());
    }

    public boolean isInStaticContext() {
        return parameter.isInStaticContext();
    }

    public boolean isDynamicTyped() {
        return parameter.isDynamicTyped();
    }

    public boolean isClosureSharedVariable() {
        return parameter.isClosureSharedVariable();
    }

    public int getModifiers() {
        return parameter.getModifiers();
    }

    private ReadOnlyClassNode getOriginType() {
        return ReadOnlyClassNode.of(parameter.getOriginType());
    }

    @Override
    public String toString() {
        return parameter.toString();
    }
}
