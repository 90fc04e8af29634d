/*
 * Wraps a Groovy FieldNode for read access. Flag and name queries pass through unchanged, while
 * the type, owner, origin type and initial expressions come back as ReadOnlyClassNode or
 * ReadOnlyExpression wrappers, or null when the raw value is absent. Annotation access comes from
 * the ReadOnlyAnnotatedNode base it extends.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.FieldNode;

public class ReadOnlyFieldNode extends ReadOnlyAnnotatedNode {

	private final FieldNode fieldNode;

	/**
	 * Package-private: outside code uses of, which maps null to null instead of letting
	 * requireNonNull throw.
	 */
	ReadOnlyFieldNode(FieldNode fieldNode) {
		super(fieldNode);
		this.fieldNode = Objects.requireNonNull(fieldNode, "fieldNode is null");
	}

	public static ReadOnlyFieldNode of(FieldNode fieldNode) {
		return fieldNode == null ? null : new ReadOnlyFieldNode(fieldNode);
	}

	private ReadOnlyExpression getInitialExpression() {
		return ReadOnlyExpression.of(fieldNode.getInitialExpression());
	}

	public int getModifiers() {
		return fieldNode.getModifiers();
	}

	public String getName() {
		return fieldNode.getName();
	}

	private ReadOnlyClassNode getType() {
		return ReadOnlyClassNode.of(fieldNode.getType());
	}

	/**
	 * Wraps the class node that declares this field, as reported by the raw node.
	 */
	private ReadOnlyClassNode getOwner() {
		return ReadOnlyClassNode.of(fieldNode.getOwner());
	}

	public boolean isHolder() {
		return fieldNode.isHolder();
	}

	public boolean isDynamicTyped() {
		return fieldNode.isDynamicTyped();
	}

	public boolean isStatic() {
		return fieldNode.isStatic();
	}

	public boolean isEnum() {
		return fieldNode.isEnum();
	}

	public boolean isFinal() {
		return fieldNode.isFinal();
	}

	public boolean isVolatile() {
		return fieldNode.isVolatile();
	}

	public boolean isPublic() {
		return fieldNode.isPublic();
	}

	public boolean isProtected() {
		return fieldNode.isProtected();
	}

	public boolean isPrivate() {
		return fieldNode.isPrivate();
	}

	public boolean hasInitialExpression() {
		return fieldNode.hasInitialExpression();
	}

	public boolean isInStaticContext() {
		return fieldNode.isInStaticContext();
	}

	private ReadOnlyExpression getInitialValueExpression() {
		return ReadOnlyExpression.of(fieldNode.getInitialValueExpression());
	}

	@Deprecated
	public boolean isClosureSharedVariable() {
		return fieldNode.isClosureSharedVariable();
	}

	/**
	 * Unlike getType, this reads the raw node's origin type, which Groovy keeps apart from the
	 * current type.
	 */
	private ReadOnlyClassNode getOriginType() {
		return ReadOnlyClassNode.of(fieldNode.getOriginType());
	}

}
