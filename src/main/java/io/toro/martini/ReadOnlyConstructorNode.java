/*
 * Wraps a Groovy ConstructorNode, and its only query reports whether the constructor body opens
 * with a this(...) or super(...) call.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ConstructorNode;

/**
 * Groovy treats such a leading call specially, because it must run before anything else in the
 * constructor body.
 */
public class ReadOnlyConstructorNode extends ReadOnlyASTNode {

	private final ConstructorNode constructorNode;

	ReadOnlyConstructorNode( ConstructorNode constructorNode) {
		super(constructorNode);
		this.constructorNode = Objects.requireNonNull( constructorNode, "constructorNode is null");
	}

	public static ReadOnlyConstructorNode of( ConstructorNode constructorNode) {
		return constructorNode == null ? null : new ReadOnlyConstructorNode(constructorNode);
	}

	public boolean firstStatementIsSpecialConstructorCall() {
		return constructorNode.firstStatementIsSpecialConstructorCall();
	}

}
