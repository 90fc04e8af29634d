package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.PropertyNode;

/**
 * Wraps a Groovy PropertyNode read-only. The public methods return its name, modifiers and its
 * visibility, static, initializer, static-context, dynamic-typing and closure-sharing flags. The
 * getter and setter blocks, initial expression, type, field and origin type are reachable only
 * from inside this class. They come back as read-only wrappers, and each of is written to return
 * null for null input.
 */
public class ReadOnlyPropertyNode extends ReadOnlyAnnotatedNode {

    private final PropertyNode propertyNode;

    /**
     * Package-private, so code in this package can build a wrapper directly; a null node then
     * throws here instead of yielding null.
     */
    ReadOnlyPropertyNode(PropertyNode propertyNode) {
        super(propertyNode);
        this.propertyNode = Objects.requireNonNull(propertyNode, "propertyNode is null");
    }

    public static ReadOnlyPropertyNode of(PropertyNode propertyNode) {
        if (propertyNode == null) {
            return null;
        }

        return new ReadOnlyPropertyNode(propertyNode);
    }

    private ReadOnlyStatement getGetterBlock() {
        return ReadOnlyStatement.of(propertyNode.getGetterBlock());
    }

    private ReadOnlyExpression getInitialExpression() {
        return ReadOnlyExpression.of(propertyNode.getInitialExpression());
    }

    /**
     * Returns the property's modifier bits unchanged from the wrapped node.
     */
    public int getModifiers() {
        return propertyNode.getModifiers();
    }

    public String getName() {
        return propertyNode.getName();
    }

    private ReadOnlyStatement getSetterBlock() {
        return ReadOnlyStatement.of(propertyNode.getSetterBlock());
    }

    private ReadOnlyClassNode getType() {
        return ReadOnlyClassNode.of(propertyNode.getType());
    }

    private ReadOnlyFieldNode getField() {
        return ReadOnlyFieldNode.of(propertyNode.getField());
    }

    public boolean isPrivate() {
        return propertyNode.isPrivate();
    }

    public boolean isPublic() {
        return propertyNode.isPublic();
    }

    public boolean isStatic() {
        return propertyNode.isStatic();
    }

    public boolean hasInitialExpression() {
        return propertyNode.hasInitialExpression();
    }

    public boolean isInStaticContext() {
        return propertyNode.isInStaticContext();
    }

    public boolean isDynamicTyped() {
        return propertyNode.isDynamicTyped();
    }

    public boolean isClosureSharedVariable() {
        return propertyNode.isClosureSharedVariable();
    }

    private ReadOnlyClassNode getOriginType() {
        return ReadOnlyClassNode.of(propertyNode.getOriginType());
    }
}
