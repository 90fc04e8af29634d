package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.VariableScope;

/**
 * Read-only view over an inner class node; it also passes the node to the parent view, so
 * inherited getters work on it.
 */
public class ReadOnlyInnerClassNode extends ReadOnlyClassNode {

	private final InnerClassNode innerClassNode;

	private ReadOnlyInnerClassNode(InnerClassNode innerClassNode) {
		super(innerClassNode);
		this.innerClassNode = Objects.requireNonNull(innerClassNode, "innerClassNode is null");
	}

	public static ReadOnlyInnerClassNode of(InnerClassNode innerClassNode) {
		return innerClassNode == null ? null : new ReadOnlyInnerClassNode(innerClassNode);
	}

	@Override
	public ReadOnlyClassNode getOuterClass() {
		// Reads the outer class from the inner class node directly.
		return ReadOnlyClassNode.of(innerClassNode.getOuterClass());
	}

	private ReadOnlyClassNode getOuterMostClass() {
		return ReadOnlyClassNode.of(innerClassNode.getOuterMostClass());
	}

	private ReadOnlyFieldNode getOuterField(String name) {
		return ReadOnlyFieldNode.of(innerClassNode.getOuterField(name));
	}

	public VariableScope getVariableScope() {
		// Returns a copy of the scope so callers cannot change the scope held by the node; a named
		// inner class has no scope, which gives null.
		VariableScope scope = innerClassNode.getVariableScope();
		return scope == null ? null : scope.copy();
	}

	public boolean isAnonymous() {
		return innerClassNode.isAnonymous();
	}

}
