/*
 * Wraps a Groovy MethodNode so callers can read a method's name, signature, modifiers, body,
 * parameters and exceptions through a type that exposes no setters. Each query is delegated to the
 * wrapped node. Results that are AST nodes come back in their own read-only wrappers, built
 * through their static of factories or through ToReadOnly.map for collections. The variable scope
 * is handed out as a copy. The constructor is private, so instances come only from of, which
 * returns null for a null node instead of building a wrapper.
 */
package io.toro.martini;

import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.VariableScope;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.Statement;

public class ReadOnlyMethodNode extends ReadOnlyAnnotatedNode {

    /**
     * The wrapped node, which is also passed to the superclass constructor; it is non-null once
     * construction finishes.
     */
    private final MethodNode methodNode;

    /**
     * of returns null before reaching here, so requireNonNull only stops a null coming from
     * another call inside this class.
     */
    private ReadOnlyMethodNode(MethodNode methodNode) {
        super(methodNode);
        this.methodNode = Objects.requireNonNull(methodNode, "methodNode is null");
    }

    public static ReadOnlyMethodNode of(MethodNode methodNode) {
        if (methodNode == null) {
            return null;
        }

        return new ReadOnlyMethodNode(methodNode);
    }

    @Override
    public String getText() {
        return methodNode.getText();
    }

    public String getTypeDescriptor() {
        return methodNode.getTypeDescriptor();
    }

    public boolean isVoidMethod() {
        return methodNode.isVoidMethod();
    }

    /**
     * A block body keeps its block-specific wrapper; any other statement gets the generic
     * ReadOnlyStatement. A method with no body gives null, because ReadOnlyStatement.of maps null
     * to null.
     */
    public ReadOnlyStatement getCode() {
        final Statement code = methodNode.getCode();
        if (code instanceof BlockStatement) {
            return ReadOnlyBlockStatement.of((BlockStatement) code);
        } else {
            return ReadOnlyStatement.of(methodNode.getCode());
        }
    }

    public int getModifiers() {
        return methodNode.getModifiers();
    }

    public String getName() {
        return methodNode.getName();
    }

    /**
     * Each Parameter in the method's array is wrapped one by one through ReadOnlyParameter.of.
     */
    public List<ReadOnlyParameter> getParameters() {
        return ToReadOnly.map(methodNode.getParameters(), ReadOnlyParameter::of);
    }

    public ReadOnlyClassNode getReturnType() {
        return ReadOnlyClassNode.of(methodNode.getReturnType());
    }

    /**
     * Returns a copy of the scope, so changes the caller makes to it do not reach the method
     * node's own scope.
     */
    public VariableScope getVariableScope() {
        return methodNode.getVariableScope().copy();
    }

    public boolean isDynamicReturnType() {
        return methodNode.isDynamicReturnType();
    }

    public boolean isAbstract() {
        return methodNode.isAbstract();
    }

    public boolean isStatic() {
        return methodNode.isStatic();
    }

    public boolean isPublic() {
        return methodNode.isPublic();
    }

    public boolean isPrivate() {
        return methodNode.isPrivate();
    }

    public boolean isFinal() {
        return methodNode.isFinal();
    }

    public boolean isProtected() {
        return methodNode.isProtected();
    }

    public boolean isPackageScope() {
        return methodNode.isPackageScope();
    }

    public boolean hasDefaultValue() {
        return methodNode.hasDefaultValue();
    }

    public boolean isScriptBody() {
        return methodNode.isScriptBody();
    }

    /**
     * Declared exception types are wrapped one by one as ReadOnlyClassNode.
     */
    public List<ReadOnlyClassNode> getExceptions() {
        return ToReadOnly.map(methodNode.getExceptions(), ReadOnlyClassNode::of);
    }

    private ReadOnlyStatement getFirstStatement() {
        return ReadOnlyStatement.of(methodNode.getFirstStatement());
    }

    private List<ReadOnlyGenericsType> getGenericsTypes() {
        return ToReadOnly.map(methodNode.getGenericsTypes(), ReadOnlyGenericsType::of);
    }

    public boolean hasAnnotationDefault() {
        return methodNode.hasAnnotationDefault();
    }

    public boolean isStaticConstructor() {
        return methodNode.isStaticConstructor();
    }

    public boolean isSyntheticPublic() {
        return methodNode.isSyntheticPublic();
    }

    /**
     * Delegates, so the wrapper prints exactly as the wrapped method node does.
     */
    @Override
    public String toString() {
        return methodNode.toString();
    }
}
